/*
 * Stand-in for Greystripe's GSSdkInfo (Greystripe ad SDK, which can't be had here): the SDK's
 * version, and the device location that goes with the following ad requests as targeting.
 */
package com.greystripe.sdk;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;

public final class GSSdkInfo {

	private static Location s_Location;

	private GSSdkInfo() {
	}

	public static String getVersion() {
		return "stand-in";
	}

	public static synchronized void updateLocation(Location location) {
		s_Location = location;
	}

	static synchronized Map<String, String> targeting() {
		Map<String, String> targeting = new HashMap<String, String>();
		if (s_Location != null)
			targeting.put("location", s_Location.getLatitude() + "," + s_Location.getLongitude());
		return targeting;
	}
}
