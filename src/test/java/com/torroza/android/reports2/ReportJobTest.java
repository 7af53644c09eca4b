/*
 * Builds a banner cycle and an interstitial cycle directly through ReportManager and
 * ReportsKit.TestAd while the SDK is paused. It then resumes, so the report timer sends them all
 * as one upload, and checks each request, display and click record field by field. The req and
 * event helpers flatten a record into a pipe-joined string so that a single assertEquals compares
 * several fields at once.
 */
package com.torroza.android.reports2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torroza.android.TestSupport;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.rules.RuleMgr;
import com.torroza.android.v2.Task;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.MediationServer;

@RunWith(RobolectricTestRunner.class)
public class ReportJobTest {

	@Test
	public void bannerAndInterstitialRecordsReachTheServerInOneReport() throws Exception {
		MediationServer server = ReportsKit.startApp("reports-job");
		// The group g7 shows up as grp on both the request and the display record of reports-int.
		TorrozaAdManager.addImpressionGroup("reports-int", "g7");
		// the app's onPause / onResume around the ads; resuming runs the timer at the rules' 1 s
		TorrozaAdManager.pauseTorrozaSDK();

		// a banner cycle as AdMaxPosition.fetchAd and its Ad report it: a failed tag, then the ad
		AdService2 banner = ReportManager.getService("reports-banner");
		// The first tag fails and the second is received, as a fetch falls through a position's
		// tags.
		List<Task> tags = RuleMgr.getTaskListByPosition("reports-banner");
		new ReportsKit.TestAd(banner, tags.get(0).adTag).request(Task.AD_FAILED, 40);
		ReportsKit.TestAd ad = new ReportsKit.TestAd(banner, tags.get(1).adTag);
		ad.setRTB("0.5", "buyer9");
		ad.setAGuid("guid-b");
		ad.request(Task.AD_RECEIVED, 80);
		// The RTB price and buyer set on the second ad appear on the failed tag's record too, so
		// they reach every request record of the cycle.
		ReportManager.requestCompleted(banner);
		ad.addDisplayToReport();
		assertTrue(ad.click());
		AdService2 inter = ReportsKit.interstitial("guid-i");

		TorrozaAdManager.resumeTorrozaSDK();
		// Exactly one report, so all three cycles went out in a single flush.
		assertTrue(TestSupport.waitFor(() -> server.reports().size() == 1, 15000));
		JSONObject report = new JSONObject(server.reports().get(0));

		JSONArray reqs = report.getJSONArray("reqs");
		assertEquals(3, reqs.length());
		JSONObject failed = reqs.getJSONObject(0), received = reqs.getJSONObject(1);
		// AD_FAILED is written as status -1 and AD_RECEIVED as 1, and ts is the service's
		// timestamp.
		assertEquals("reports-banner|101|-1|40|" + banner.getTimestamp() + "|0.5|buyer9", req(failed));
		assertEquals("reports-banner|102|1|80|" + banner.getTimestamp() + "|0.5|buyer9", req(received));
		assertEquals("guid-b", received.getString("a"));
		JSONObject interReq = reqs.getJSONObject(2);
		// The interstitial has no RTB data, so its price and buyer are empty.
		assertEquals("reports-int|201|1|120|" + inter.getTimestamp() + "||", req(interReq));
		assertEquals("g7", interReq.getString("grp"));

		JSONArray displays = report.getJSONArray("displays");
		assertEquals(2, displays.length());
		assertEquals("reports-banner|102|guid-b|buyer9", event(displays.getJSONObject(0)) + "|" + displays.getJSONObject(0).getString("buyer"));
		assertEquals("reports-int|201|guid-i", event(displays.getJSONObject(1)));
		assertEquals("g7", displays.getJSONObject(1).getString("grp"));

		JSONArray clicks = report.getJSONArray("clicks");
		assertEquals(1, clicks.length());
		assertEquals("reports-banner|102|guid-b", event(clicks.getJSONObject(0)));
		server.stop();
	}

	/**
	 * optString and optInt give "" or 0 for a missing key, so an absent field compares as empty
	 * instead of throwing.
	 */
	private static String req(JSONObject r) {
		return r.optString("zone") + "|" + r.optString("tag") + "|" + r.optInt("status") + "|" + r.optInt("resp") + "|"
				+ r.optLong("ts") + "|" + r.optString("pru") + "|" + r.optString("buyer");
	}

	private static String event(JSONObject e) {
		return e.optString("zone") + "|" + e.optString("tag") + "|" + e.optString("a");
	}
}
