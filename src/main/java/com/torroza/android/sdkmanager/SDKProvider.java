/*
 * Base for network adapters, turning each SDK event into a message on the handler given at
 * construction, with the provider itself as the message's obj. Subclasses build and load the view
 * and call the fire methods, and GenericSDKAd's handler maps the what codes back to its own
 * handlers. Once cancel clears the handler, every later fire call is dropped.
 */
package com.torroza.android.sdkmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

public abstract class SDKProvider {

	/**
	 * The codes are consecutive offsets from this base, from 1 for received up to 5 for leave-app.
	 */
	protected static final int MESSAGE_BASE = 123450;
	protected static final int MESSAGE_RECEIVED = MESSAGE_BASE + 1;
	protected static final int MESSAGE_FAILED = MESSAGE_BASE + 2;
	protected static final int MESSAGE_FULL_SCREEN = MESSAGE_BASE + 3;
	protected static final int MESSAGE_DISMISS_SCREEN = MESSAGE_BASE + 4;
	protected static final int MESSAGE_LEAVE_APP = MESSAGE_BASE + 5;

	protected Handler handler;
	protected Context context;
	/**
	 * Set by subclasses; while it is false GenericSDKAd loads nothing and reports no request.
	 */
	protected boolean isSdkInitialized;

	protected SDKProvider(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	protected boolean isSdkInitialized() {
		return isSdkInitialized;
	}
	
	/**
	 * The following methods may need to run on the UI Thread
	 */
	protected abstract View createAdView(int width, int height, String siteId);

	protected abstract void loadAdView();

	protected abstract View getAdView();

	/**
	 * With the handler null, fireMessage discards every later event, so a cancelled load reports
	 * nothing.
	 */
	protected void cancel() {
		handler = null;
	}
	
	protected void destroy() {
		/* by default, do nothing */
	}

	protected void pause() {
		/* by default, do nothing */
	}

	protected void resume() {
		/* by default, do nothing */
	}

	protected void fireAdReceived(SDKProvider provider) {
		fireMessage(MESSAGE_RECEIVED, provider);
	}

	protected void fireAdFailed(SDKProvider provider) {
		fireMessage(MESSAGE_FAILED, provider);
	}

	protected void fireFullScreen(SDKProvider provider) {
		fireMessage(MESSAGE_FULL_SCREEN, provider);
	}

	protected void fireDismissScreen(SDKProvider provider) {
		fireMessage(MESSAGE_DISMISS_SCREEN, provider);
	}

	protected void fireLeaveApp(SDKProvider provider) {
		fireMessage(MESSAGE_LEAVE_APP, provider);
	}

	/**
	 * Checks for a null handler before sending, and obtainMessage stores the provider in obj,
	 * which the receiving handler casts back.
	 */
	private void fireMessage(int what, SDKProvider provider) {
		if (handler != null) {
			Message msg = handler.obtainMessage(what, provider);
			handler.sendMessage(msg);
		}

	}
}
