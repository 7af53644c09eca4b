package com.torroza.android.internal;

/**
 * Counts the interstitials displayed in this process, for the ^{SD,..} ad URL macro.
 */
public class SessionDepthManager {

	private static int s_SessionDepth = 0;

	public static synchronized void incrementSessionDepth() {
		s_SessionDepth++;
	}

	public static synchronized int getSessionDepth() {
		return s_SessionDepth;
	}
}
