package com.torroza.android.internal;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising id from Google Play services. Must be called off the UI thread; gives
 * null and false when the services or the id are not available.
 */
public class GooglePlayServiceManager {

	private static final String TAG = "GPSManager";

	public static String getId(Context context) {
		AdvertisingIdClient.Info info = getInfo(context);
		return info == null ? null : info.getId();
	}

	public static boolean isLimitAdTrackingEnabled(Context context) {
		AdvertisingIdClient.Info info = getInfo(context);
		return info != null && info.isLimitAdTrackingEnabled();
	}

	private static AdvertisingIdClient.Info getInfo(Context context) {
		try {
			return AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (Exception e) {
			TorrozaLog.d(TAG, "advertising id unavailable: " + e);
			return null;
		}
	}
}
