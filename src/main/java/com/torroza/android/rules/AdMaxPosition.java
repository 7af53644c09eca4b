/*
 * Holds one named ad position and its ordered ad tags parsed from JSON, and fetches an ad for it
 * by trying the tags in order until one yields an ad. Before trying tags, fetchAd waits while the
 * device is offline and drops interstitial requests when memory is low. The static isOffline and
 * isLowMemory helpers cache system services and permission state shared by all positions. Each
 * fetch is tied to a report service obtained by name and is marked completed with ReportManager
 * once the tag loop ends.
 */
package com.torroza.android.rules;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torroza.android.TorrozaAdManager;
import com.torroza.android.internal.Ad;
import com.torroza.android.internal.TorrozaAdFetcher;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.interstitial.InterstitialLayout;
import com.torroza.android.reports2.AdService2;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.sdkmanager.GenericSDKAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdMaxPosition
{
	public String name;
	public AdTag[] adTags;

	@Override
	public String toString()
	{
		return name;
	}

	static AdMaxPosition fromJson(JSONObject apos) throws JSONException
	{
		AdMaxPosition pos = new AdMaxPosition();

		pos.name = apos.getString("name");

		// A missing name or adTags key throws JSONException; an empty array gives a position with
		// no tags, whose fetch returns null.
		JSONArray tags = apos.getJSONArray("adTags");
		int length = tags.length();
		pos.adTags = new AdTag[length];

		for (int i = 0; i < length; i++) {
			JSONObject tag = tags.getJSONObject(i);
			pos.adTags[i] = AdTag.fromJson(tag);
		}

		// The pretty-printed JSON is kept only under verbose logging; otherwise jsonString stays
		// null and getJsonString returns the name followed by ": null".
		if (TorrozaLog.VERBOSE_LOG) {
			pos.jsonString = apos.toString(2);
		}

		return pos;
	}

	private String jsonString;

	public String getJsonString()
	{
		return name+": "+jsonString;
	}

	/**
	 * Makes logJsonString print at most once per position.
	 */
	private boolean firstTime = true;

	public void logJsonString()
	{
		if (TorrozaLog.VERBOSE_LOG && firstTime) {
			TorrozaLog.i("json tag info for position: " + name + ": " + jsonString);
			firstTime = false;
		}
	}

	private static final String	TAG = "AMP";

	private static ActivityManager       s_ActivityManager = null;
	private static ActivityManager.MemoryInfo   s_MemInfo  = null;
	/**
	 * Once querying connectivity throws SecurityException, checks stop for good and isOffline
	 * reports online from then on.
	 */
	private static boolean s_CanCheck = true;

	public static boolean isOffline(final Context activityContext)
	{
		if (s_CanCheck) {
			ConnectivityManager cm = null;
			try {
				cm = (ConnectivityManager) activityContext.getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo info = cm.getActiveNetworkInfo();
				s_CanCheck = true;				
				// Offline means no active network, or one that is not available or not connected.
				return info == null || !info.isAvailable() || !info.isConnected();
			} catch (SecurityException se) {
				s_CanCheck = false;				
			}
		}
		return false;
	}

	/**
	 * The system service and MemoryInfo are created on the first call and then reused; the method
	 * is synchronized because the shared MemoryInfo is refilled on each call. For example, a video
	 * heuristic of 20 raises the limit by 20 × 1,048,576 = 20,971,520 bytes.
	 */
	public static synchronized boolean isLowMemory(final Activity activityContext)
	{
		if (s_ActivityManager == null) {
			s_ActivityManager = (ActivityManager) activityContext.getSystemService(Context.ACTIVITY_SERVICE);
			s_MemInfo = new ActivityManager.MemoryInfo();
		}
		s_ActivityManager.getMemoryInfo(s_MemInfo);
		TorrozaLog.v("s_MemInfo.lowMemory "+s_MemInfo.lowMemory);
		TorrozaLog.v("s_MemInfo.availMem  "+s_MemInfo.availMem);
		TorrozaLog.v("s_MemInfo.threshold "+s_MemInfo.threshold);
		// Low when the system says so or free memory is under the threshold plus the video
		// heuristic in MiB.
		return s_MemInfo.lowMemory || 
				s_MemInfo.availMem < 
				s_MemInfo.threshold + BYTES_PER_MEBIBYTE * TorrozaAdManager.getVideoHeuristic();	
	}

	private static final int BYTES_PER_MEBIBYTE = 1024*1024;

	public Ad fetchAd(final TorrozaContext adContext, final Activity activityContext, final boolean expandable)
	{
		TorrozaLog.i(TAG, "entering fetchAd");
		Ad ad = null;

		long startTime = 0;
		final int AD_TIMEOUT = 7500;
		final InterstitialLayout interstitial = adContext.interstitialLayout();

		// While offline the thread rechecks every 10 seconds; an interstitial request gives up
		// after the first wait and returns null, and an interrupt ends the wait and continues with
		// the fetch.
		if (isOffline(activityContext)) {
			TorrozaLog.i(name, "Fetch Ad: device offline");
			synchronized (this) {
				try {
					while(true) {
						wait(10000);
						if (interstitial != null) {
							return null;
						}
						if (!isOffline(activityContext)) {
							break;
						}
					}
				} catch (InterruptedException e) {}
			}
			TorrozaLog.i(name, "Fetch Ad: device online");
		}
		if (interstitial != null && isLowMemory(activityContext) ) {
			TorrozaLog.w(name, "Low memory: discard interstitial request");
			return null;
		}
		AdService2 adService = ReportManager.getService(name);
		// The thread label is the last four digits of the service timestamp; for example, 1234567
		// gives 4567.
		TorrozaLog.setThreadLabel(adService.getTimestamp() % 10000 + "");

		for (int i = 0; i < adTags.length; i++) {
			AdTag tag = adTags[i];
			TorrozaLog.i(TAG,"current tag is "+i+" "+tag.name+":"+tag.networkId+":"+tag.tagId);

			// Reset for each tag, so the logged fetch time covers only the tag that produced the
			// ad.
			startTime = System.currentTimeMillis();
			if (tag.useSDK) {
				// SDK tags cannot serve expandable ads and are skipped; an SDK ad with no layout
				// is discarded and the next tag is tried.
				if (expandable) {
					TorrozaLog.i(name,"Network "+tag.networkId+" does not support expandable ads");
					continue;
				}
				ad = new GenericSDKAd(adContext, adService, tag, AD_TIMEOUT);
				if (ad == null || ad.getLayout(activityContext) == null) {
					ad = null;
					continue;
				}
				break;
			}
			//-----------------------------------------------------------
			// AD URL
			//-----------------------------------------------------------
			ad = TorrozaAdFetcher.getAd(adContext,adService, activityContext, name, tag, AD_TIMEOUT);
			if (ad != null) {
				break;
			}
			TorrozaLog.i(TAG, "Did not receive (URL) AD");
		}

		// Reached after the tag loop whether or not any tag produced an ad.
		ReportManager.requestCompleted(adService);
		if (ad != null) {
			TorrozaLog.i(TAG, "Got AD in ("+(System.currentTimeMillis()-startTime)+" ms)");
		}

		TorrozaLog.clearThreadLabel();

		return ad;
	}


}
