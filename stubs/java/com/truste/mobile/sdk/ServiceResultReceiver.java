/*
 * Stand-in for TRUSTe's ServiceResultReceiver (TRUSTe mobile SDK, which can't be had here): the
 * ResultReceiver the TPID service answers through; each result goes on to the Receiver set on it.
 */
package com.truste.mobile.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class ServiceResultReceiver extends ResultReceiver {

	public interface Receiver {
		void onReceiveResult(int resultCode, Bundle resultData);
	}

	private Receiver m_Receiver;

	public ServiceResultReceiver(Handler handler) {
		super(handler);
	}

	public void setReceiver(Receiver receiver) {
		m_Receiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (m_Receiver != null)
			m_Receiver.onReceiveResult(resultCode, resultData);
	}
}
