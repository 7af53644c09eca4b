package com.torroza.android.reports2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.torroza.android.TestSupport;
import com.torroza.android.TorrozaAdView;
import com.torroza.android.internal.Ad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.MediationServer;

/** The rules have a batch of 2 records and a 10 minute timer. */
@RunWith(RobolectricTestRunner.class)
public class ReportBannerTest {

	@Test
	public void bannerRecordsWaitUntilItsViewShowsTheAd() throws Exception {
		MediationServer server = ReportsKit.startApp("reports-banner");
		TorrozaAdView view = new TorrozaAdView("reports-banner", ReportsKit.s_Activity);
		ReportsKit.s_Activity.setContentView(view);
		Field nextAd = TorrozaAdView.class.getDeclaredField("m_NextAd");
		nextAd.setAccessible(true);
		assertTrue(TestSupport.waitFor(() -> get(nextAd, view) != null, 10000));

		// the banner's request is recorded, but its page has not shown yet
		ReportsKit.interstitial("i1");
		assertTrue(TestSupport.waitFor(() -> server.reports().size() == 1, 10000));
		assertEquals(Arrays.asList("reports-int"), ReportsKit.values(server.reports().get(0), "reqs", "zone"));

		WebView webView = (WebView) ((ViewGroup) get(nextAd, view).getLayout(ReportsKit.s_Activity).getView()).getChildAt(0);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
		assertTrue(view.readyToReport());
		ReportsKit.interstitial("i2");
		// the banner's records may go in a flush of their own or with i2's; a display added after the
		// last batch flush read the records waits for the next one
		List<String> later = Arrays.asList("reports-banner", "reports-int");
		assertTrue(TestSupport.waitFor(() -> later(server, "reqs").equals(later)
				&& later(server, "displays").contains("reports-banner"), 10000));
		server.stop();
	}

	/** The zones of the records of that kind in the reports after the first, sorted. */
	private static List<String> later(MediationServer server, String kind) {
		List<String> zones = new ArrayList<String>();
		List<String> reports = server.reports();
		try {
			for (int i = 1; i < reports.size(); i++)
				zones.addAll(ReportsKit.values(reports.get(i), kind, "zone"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Collections.sort(zones);
		return zones;
	}

	private static Ad get(Field field, TorrozaAdView view) {
		try {
			return (Ad) field.get(view);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
