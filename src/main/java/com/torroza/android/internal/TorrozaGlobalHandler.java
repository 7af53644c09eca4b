package com.torroza.android.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Process-wide switch for ad serving. While a full-screen or expanded ad is up, serving is off
 * and banner fetchers do not refresh. Message 1 to the handler turns serving off, message 2 turns
 * it on again.
 */
public class TorrozaGlobalHandler {

	private static final String TAG = "GlobalHandler";

	public static final int MESSAGE_SERVING_OFF = 1;
	public static final int MESSAGE_SERVING_ON = 2;

	private static Handler s_Handler;
	private static volatile boolean s_GlobalAdServingEnabled = true;

	/**
	 * Creates the main-looper handler once; later calls keep it.
	 */
	public static synchronized void init() {
		if (s_Handler != null)
			return;
		s_Handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MESSAGE_SERVING_OFF)
					setGlobalAdServingEnabled(false);
				else if (msg.what == MESSAGE_SERVING_ON)
					setGlobalAdServingEnabled(true);
			}
		};
	}

	/**
	 * @return the handler, or null before init.
	 */
	public static synchronized Handler getHandler() {
		return s_Handler;
	}

	public static void setGlobalAdServingEnabled(boolean enabled) {
		TorrozaLog.d(TAG, "global ad serving " + (enabled ? "on" : "off"));
		s_GlobalAdServingEnabled = enabled;
	}

	public static boolean isGlobalAdServingEnabled() {
		return s_GlobalAdServingEnabled;
	}
}
