package com.torroza.android.sdks;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.MediationServer;

/** What the tests of the third-party SDK jobs share: finding a shown text, reading the reports. */
final class SdkKit {

	private SdkKit() {
	}

	/** The TextView under view that shows text, or null. */
	static TextView find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return (TextView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The record of the tag in the zone under kind ("reqs", "displays", "clicks") the server took, or null. */
	static JSONObject reported(MediationServer server, String kind, String zone, String tag) {
		try {
			return find(server, kind, zone, tag);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject find(MediationServer server, String kind, String zone, String tag) throws JSONException {
		for (String report : server.reports()) {
			JSONArray records = new JSONObject(report).getJSONArray(kind);
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i);
				if (zone.equals(record.optString("zone")) && tag.equals(record.optString("tag")))
					return record;
			}
		}
		return null;
	}
}
