/*
 * Stand-in for TRUSTe's TPIDService (TRUSTe mobile SDK, whose TPID server can't be had here): the
 * service an app starts with an AppInfo and a ResultReceiver. For credentials that are complete
 * it works out the app's TPID on this device (the same for the same app id and device), keeps it
 * for TRUSTeSDK.getTPID and answers it with STATUS_FINISHED; otherwise it answers an error message.
 */
package com.truste.mobile.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class TPIDService extends IntentService {

	static final String PREFS = "com.truste.mobile.sdk";

	public TPIDService() {
		super("TPIDService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AppInfo appInfo = (AppInfo) intent.getSerializableExtra(TRUSTeSDKConstants.APP_INFO);
		ResultReceiver receiver = intent.getParcelableExtra(TRUSTeSDKConstants.RECEIVER_KEY);
		Bundle result = new Bundle();
		if (appInfo == null || TextUtils.isEmpty(appInfo.m_AppId) || TextUtils.isEmpty(appInfo.m_AccessToken)
				|| TextUtils.isEmpty(appInfo.m_RefreshToken)) {
			result.putString(TRUSTeSDKConstants.ERROR_MESSAGE, "app id or tokens missing");
		} else {
			String device = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			String tpid = UUID.nameUUIDFromBytes((appInfo.m_AppId + "/" + device).getBytes(StandardCharsets.UTF_8)).toString();
			getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(appInfo.m_AppId, tpid).commit();
			result.putString(TRUSTeSDKConstants.TPID, tpid);
		}
		if (receiver != null)
			receiver.send(TRUSTeSDKConstants.STATUS_FINISHED, result);
	}
}
