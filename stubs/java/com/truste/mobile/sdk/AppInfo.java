/*
 * Stand-in for TRUSTe's AppInfo (TRUSTe mobile SDK, which can't be had here): the app's TRUSTe
 * credentials, handed to the TPID service.
 */
package com.truste.mobile.sdk;

import java.io.Serializable;
import java.util.Map;

public class AppInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	final String m_AccessToken;
	final String m_RefreshToken;
	final String m_AppId;

	public AppInfo(String accessToken, String refreshToken, String appId, String userId, Map<String, String> params, String environment) {
		m_AccessToken = accessToken;
		m_RefreshToken = refreshToken;
		m_AppId = appId;
	}
}
