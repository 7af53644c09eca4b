/*
 * Stand-in for TRUSTe's TRUSTeSDK (TRUSTe mobile SDK, which can't be had here): the app's handle on
 * its TPID, which the TPID service has worked out and kept for the app id.
 */
package com.truste.mobile.sdk;

import android.content.Context;

public class TRUSTeSDK {

	private final Context m_Context;
	private final AppInfo m_AppInfo;

	public TRUSTeSDK(Context context, AppInfo appInfo) {
		m_Context = context;
		m_AppInfo = appInfo;
	}

	/** The TPID, or null before the TPID service has answered one. */
	public String getTPID() {
		return m_Context.getSharedPreferences(TPIDService.PREFS, Context.MODE_PRIVATE).getString(m_AppInfo.m_AppId, null);
	}
}
