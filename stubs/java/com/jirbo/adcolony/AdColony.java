/*
 * Stand-in for AdColony's AdColony class (AdColony video ad SDK, which can't be had here): the
 * SDK's entry point. configure asks the network (stubs.AdNetworks) for an ad for each zone given;
 * a zone whose ad arrived is "active", one the network does not serve is "off", and each answer
 * reaches the availability listeners.
 */
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.AdNetworks;

public final class AdColony {

	private static Activity s_Activity;
	private static final Map<String, String> s_ZoneStatus = new HashMap<String, String>();
	private static final Map<String, String> s_ZoneAds = new HashMap<String, String>();
	private static final List<AdColonyAdAvailabilityListener> s_Listeners = new ArrayList<AdColonyAdAvailabilityListener>();

	private AdColony() {
	}

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		s_Activity = activity;
		for (final String zoneId : zoneIds) {
			s_ZoneStatus.put(zoneId, "loading");
			AdNetworks.request(AdNetworks.ADCOLONY, zoneId, null, adText -> {
				s_ZoneAds.put(zoneId, adText);
				s_ZoneStatus.put(zoneId, adText == null ? "off" : "active");
				for (AdColonyAdAvailabilityListener listener : new ArrayList<AdColonyAdAvailabilityListener>(s_Listeners))
					listener.onAdColonyAdAvailabilityChange(adText != null, zoneId);
			});
		}
	}

	public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		s_Listeners.add(listener);
	}

	/** "active", "loading", "off", or "unknown" for a zone that was not configured. */
	public static String statusForZone(String zoneId) {
		String status = s_ZoneStatus.get(zoneId);
		return status == null ? "unknown" : status;
	}

	static Activity activity() {
		return s_Activity;
	}

	static String adFor(String zoneId) {
		return s_ZoneAds.get(zoneId);
	}
}
