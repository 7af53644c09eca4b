package com.torroza.android.reports2;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torroza.android.TestSupport;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.internal.Ad;
import com.torroza.android.internal.AdLayout;
import com.torroza.android.rules.AdTag;
import com.torroza.android.rules.RuleMgr;
import com.torroza.android.v2.Task;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubs.MediationServer;

/** What the report tests share: the app started on the stand-in server, and the records added as the SDK adds them. */
final class ReportsKit {

	static Activity s_Activity;

	/** Starts the stand-in server and the app with the DCN's rules; returns once the rules are in. */
	static MediationServer startApp(String dcn) throws Exception {
		MediationServer server = TestSupport.startServer();
		s_Activity = TestSupport.launchApp(dcn, server.getUrl());
		TorrozaAdManager.init(s_Activity);
		assertTrue(TestSupport.waitFor(() -> RuleMgr.getPosition("reports-int") != null, 10000));
		return server;
	}

	/** An interstitial cycle as InterstitialFetcher and its provider report it: the request, then the display. */
	static AdService2 interstitial(String aGuid) {
		AdService2 service = ReportManager.getService("reports-int");
		Task task = RuleMgr.getTaskListByPosition("reports-int").get(0);
		task.adService = service;
		service.setAGuid(aGuid);
		task.setResponseTime(120);
		ReportManager.addAdNetRequest(service, task, Task.AD_RECEIVED);
		ReportManager.requestCompleted(service);
		ReportManager.addDisplayEvent(service, task);
		return service;
	}

	/** The value under key of each record of that kind ("reqs", "displays", "clicks") in posted report data. */
	static List<String> values(String data, String kind, String key) throws Exception {
		JSONArray records = new JSONObject(data).getJSONArray(kind);
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < records.length(); i++)
			values.add(records.getJSONObject(i).optString(key));
		return values;
	}

	/** An ad that reports through Ad's own code. */
	static class TestAd extends Ad {
		TestAd(AdService2 service, AdTag tag) {
			super(null, service);
			setTag(tag);
		}

		@Override
		public AdLayout getLayout(Activity activity) {
			return null;
		}

		void request(int code, long responseTime) {
			setResponseTime(responseTime);
			addRequestToReport(code, tag);
		}

		boolean click() {
			return addClickToReport();
		}
	}
}
