package com.torroza.android.reports2;

import android.content.Context;
import android.content.SharedPreferences;

import com.torroza.android.internal.TorrozaLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the report records. Records wait in their AdService2 until it is ready to report; each
 * flush then moves them, in their JSON form, into the app's private preferences, which survive a
 * restart, and hands every stored record to ReportSender. Those are removed only once the flush
 * succeeded. One lock guards the services' record lists, the store and the keys handed out.
 */
class ReportPersistMgr {
	private static final String TAG = "ReportPersistMgr";

	private static final String PREF_NAME = "com.torroza.Reports";
	private static final String NEXT_ID = "com.torroza.NextReportId";
	private static final String REQS = "reqs";
	private static final String DISPLAYS = "displays";
	private static final String CLICKS = "clicks";

	/** Services holding records not stored yet. */
	private static final List<AdService2> s_Services = new ArrayList<AdService2>();
	/** The keys of the records the running flush sends. */
	private static final List<String> s_SentKeys = new ArrayList<String>();

	static synchronized void add(AdService2 service, Object record) {
		if (record instanceof AdNetRequest) {
			service.reqs.add((AdNetRequest) record);
		} else if (record instanceof AdDisplay) {
			service.displays.add((AdDisplay) record);
		} else if (record instanceof AdClick) {
			service.clicks.add((AdClick) record);
		}
		if (!s_Services.contains(service)) {
			s_Services.add(service);
		}
	}

	/**
	 * Stores the records of the services that are ready, then fills ReportSender.report with every
	 * stored record, oldest first.
	 */
	static synchronized void updateAndReadRecords() {
		SharedPreferences prefs = getPrefs();
		storeReadyRecords(prefs);

		s_SentKeys.clear();
		Map<String, ?> stored = prefs.getAll();
		List<String> keys = new ArrayList<String>(stored.keySet());
		keys.remove(NEXT_ID);
		// the ids are zero-padded, so the text order is the order of storing
		Collections.sort(keys);
		AdReport2 report = ReportSender.report;
		for (String key : keys) {
			try {
				JSONObject json = new JSONObject((String) stored.get(key));
				if (key.startsWith(REQS)) {
					report.reqs.add(json);
				} else if (key.startsWith(DISPLAYS)) {
					report.displays.add(json);
				} else {
					report.clicks.add(json);
				}
				s_SentKeys.add(key);
			} catch (JSONException e) {
				TorrozaLog.e(TAG, "unreadable record " + key, e);
			}
		}
		TorrozaLog.d(TAG, s_SentKeys.size() + " records read");
	}

	/**
	 * A successful flush removes the records it sent; a failed one leaves them for the next.
	 */
	static synchronized void flushFinished(boolean success) {
		if (success && !s_SentKeys.isEmpty()) {
			SharedPreferences.Editor editor = getPrefs().edit();
			for (String key : s_SentKeys) {
				editor.remove(key);
			}
			editor.commit();
			TorrozaLog.d(TAG, s_SentKeys.size() + " sent records removed");
		}
		s_SentKeys.clear();
	}

	private static void storeReadyRecords(SharedPreferences prefs) {
		long nextId = prefs.getLong(NEXT_ID, 0);
		SharedPreferences.Editor editor = prefs.edit();
		Iterator<AdService2> it = s_Services.iterator();
		while (it.hasNext()) {
			AdService2 service = it.next();
			if (!service.isReady()) {
				continue;
			}
			try {
				for (AdNetRequest req : service.reqs) {
					JSONObject json = req.toJson();
					json.put("zone", service.position);
					json.put("ts", service.getTimestamp());
					json.put("pru", service.getPru());
					json.put("buyer", service.getBuyer());
					editor.putString(key(REQS, nextId++), json.toString());
				}
				for (AdDisplay display : service.displays) {
					editor.putString(key(DISPLAYS, nextId++), display.toJson().toString());
				}
				for (AdClick click : service.clicks) {
					editor.putString(key(CLICKS, nextId++), click.toJson().toString());
				}
			} catch (JSONException e) {
				TorrozaLog.e(TAG, "records of " + service.position + " not stored", e);
			}
			service.reqs.clear();
			service.displays.clear();
			service.clicks.clear();
			it.remove();
		}
		editor.putLong(NEXT_ID, nextId);
		editor.commit();
	}

	private static String key(String kind, long id) {
		return String.format(Locale.US, "%s:%012d", kind, id);
	}

	private static SharedPreferences getPrefs() {
		return ReportManager.s_Context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
