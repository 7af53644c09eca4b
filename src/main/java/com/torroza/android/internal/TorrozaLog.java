package com.torroza.android.internal;

import android.util.Log;

import com.torroza.android.TorrozaAdManager;

/**
 * The SDK's log. Lines go to android.util.Log under {@link TorrozaAdManager#LOG}, prefixed with the
 * calling thread's label and the tag, and only while s_LogOff is false.
 */
public final class TorrozaLog {

	/**
	 * Null until init or setLogging settles it. Null counts as off, so nothing is written before
	 * that.
	 */
	public static Boolean s_LogOff;

	/**
	 * True while logging is on; set by applyLogging. Gates the costly dumps of the rules.
	 */
	public static boolean VERBOSE_LOG = false;

	private static final ThreadLocal<String> s_ThreadLabel = new ThreadLocal<String>();

	private TorrozaLog() {
	}

	/**
	 * Applies the logging choice in s_LogOff and, when logging is on, writes the SDK version and
	 * the settings it runs with.
	 */
	public static void applyLogging() {
		VERBOSE_LOG = isOn();
		i("TorrozaSDK " + TorrozaAdManager.getVersion() + ", DCN " + TorrozaAdManager.getDCN()
				+ ", mediation URL " + TorrozaAdManager.getMediationURL());
	}

	public static void setThreadLabel(String label) {
		s_ThreadLabel.set(label);
	}

	public static void clearThreadLabel() {
		s_ThreadLabel.remove();
	}

	public static void v(String msg) { write(Log.VERBOSE, null, msg, null); }
	public static void d(String msg) { write(Log.DEBUG, null, msg, null); }
	public static void i(String msg) { write(Log.INFO, null, msg, null); }
	public static void w(String msg) { write(Log.WARN, null, msg, null); }
	public static void e(String msg) { write(Log.ERROR, null, msg, null); }

	public static void v(String tag, String msg) { write(Log.VERBOSE, tag, msg, null); }
	public static void d(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }
	public static void i(String tag, String msg) { write(Log.INFO, tag, msg, null); }
	public static void w(String tag, String msg) { write(Log.WARN, tag, msg, null); }
	public static void e(String tag, String msg) { write(Log.ERROR, tag, msg, null); }

	public static void e(String tag, String msg, Throwable t) { write(Log.ERROR, tag, msg, t); }

	private static boolean isOn() {
		return s_LogOff != null && !s_LogOff;
	}

	private static void write(int priority, String tag, String msg, Throwable t) {
		if (!isOn())
			return;
		StringBuilder line = new StringBuilder();
		String label = s_ThreadLabel.get();
		if (label != null)
			line.append('[').append(label).append("] ");
		if (tag != null)
			line.append(tag).append(": ");
		line.append(msg);
		if (t != null)
			line.append('\n').append(Log.getStackTraceString(t));
		Log.println(priority, TorrozaAdManager.LOG, line.toString());
	}
}
