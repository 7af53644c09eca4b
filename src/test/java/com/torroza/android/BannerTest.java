/*
 * Runs banners against the stub server under the banner rules. The cases are a view whose
 * waterfall skips a missing tag and a no-fill tag before showing the third, the failure for a
 * position with no rules, and direct TorrozaAdFetcher.getAd calls with hand-built tags. The checks
 * read the WebView shadow, the intents started, and the reports the server receives, keyed by tag
 * id with a status in each reqs report.
 */
package com.torroza.android;

import static com.torroza.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torroza.android.internal.Ad;
import com.torroza.android.internal.MraidAd;
import com.torroza.android.internal.TorrozaAd;
import com.torroza.android.internal.TorrozaAdFetcher;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.reports2.AdService2;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.rules.AdTag;
import com.torroza.android.rules.RuleMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.MediationServer;

/** Banners from the ad server (rules banner.json). */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

	/**
	 * Static so the stub is started once and shared by all tests of the class.
	 */
	private static MediationServer s_Server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		if (s_Server == null)
			s_Server = TestSupport.startServer();
		activity = TestSupport.launchApp("banner", s_Server.getUrl());
	}

	@Test
	public void bannerSkipsFailingTagsShowsTheNextAndReportsDisplayAndClick() throws Exception {
		TorrozaAdView view = new TorrozaAdView("top", activity);
		BannerKit.Listener listener = new BannerKit.Listener();
		view.setListener(listener);
		activity.setContentView(view);

		assertTrue(waitFor(() -> BannerKit.webView(view, activity) != null, 10000));
		WebView webView = BannerKit.webView(view, activity);
		// Each failing tag was requested once before the one that filled.
		assertEquals(1, s_Server.requests("/ads/banner-none.html").size());
		assertEquals(1, s_Server.requests("/ads/banner-nofill.html").size());
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Banner ad"));
		ViewGroup switcher = (ViewGroup) view.getChildAt(0);
		// While the page loads, the WebView is not in the switcher and the view is not ready to
		// report.
		assertEquals(0, switcher.getChildCount());
		assertFalse(view.readyToReport());

		TestSupport.finishPage(webView);
		// finishPage places the WebView's container in the switcher and notifies the listener.
		assertSame(webView.getParent(), switcher.getChildAt(0));
		assertEquals(1, listener.received);
		assertEquals(0, listener.failed);
		assertTrue(view.readyToReport());

		// True means the view handled the link itself, by starting a browser intent with it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://click.example/landing"));
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://click.example/landing", browser.getDataString());

		// Reports arrive asynchronously; once the click for tag 103 is in, its display report must
		// be there too.
		assertTrue(waitFor(() -> TestSupport.reported(s_Server, "clicks", null, "103") != null, 10000));
		assertNotNull(TestSupport.reported(s_Server, "displays", null, "103"));
		assertEquals(-3, TestSupport.reported(s_Server, "reqs", null, "101").getInt("status"));
		assertEquals(-1, TestSupport.reported(s_Server, "reqs", null, "102").getInt("status"));
		assertEquals(1, TestSupport.reported(s_Server, "reqs", null, "103").getInt("status"));
	}

	@Test
	public void positionWithoutRulesFails() throws Exception {
		TorrozaAdView view = new TorrozaAdView("nowhere", activity);
		BannerKit.Listener listener = new BannerKit.Listener();
		view.setListener(listener);
		activity.setContentView(view);

		assertTrue(waitFor(() -> listener.failed == 1, 10000));
		assertEquals(0, listener.received);
	}

	/**
	 * A TORROZA tag whose request goes to the stub server, with an empty validation regex; post
	 * params decide between POST and GET, as the test below checks.
	 */
	private AdTag tag(String tagId, String file, String postParams) {
		AdTag tag = new AdTag();
		tag.name = tagId;
		tag.networkId = "TORROZA";
		tag.tagId = tagId;
		tag.adRequestUrl = s_Server.getUrl() + "/ads/" + file;
		tag.adPostParams = postParams;
		tag.adValidateRegex = "";
		return tag;
	}

	@Test
	public void adRequestPostsItsParamsWithTheRidAndPicksTheAdKindOrRejectsEmptyMarkup() throws Exception {
		TorrozaAdView view = new TorrozaAdView("top", activity);
		TorrozaContext context = (TorrozaContext) BannerKit.field(view, "m_Context");
		assertTrue(waitFor(() -> TorrozaContext.s_UserAgent != null && RuleMgr.getPosition("top") != null, 10000));
		AdService2 service = ReportManager.getService("top");

		// The ^{RID,none} macro becomes the service's GUID in the query, and the non-empty params
		// are posted as the body; 5000 is passed as the timeout.
		Ad ad = TorrozaAdFetcher.getAd(context, service, activity, "top", tag("104", "banner-ad.html?rid=^{RID,none}", "k=v&w=x"), 5000);
		assertTrue(ad instanceof TorrozaAd);
		assertTrue(ad.getHtml().contains("Banner ad"));
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ad.getWidth());
		List<MediationServer.Request> requests = s_Server.requests("/ads/banner-ad.html");
		MediationServer.Request request = requests.get(requests.size() - 1);
		assertEquals("POST", request.method);
		assertEquals("k=v&w=x", request.body);
		assertEquals("rid=" + service.getAGuid(), request.query);

		// banner-mraid.html yields an MraidAd, and empty post params make the request a GET.
		assertTrue(TorrozaAdFetcher.getAd(context, service, activity, "top", tag("106", "banner-mraid.html", ""), 5000) instanceof MraidAd);
		assertEquals("GET", s_Server.requests("/ads/banner-mraid.html").get(0).method);

		// Empty markup gives no ad, and tag 105 is still reported, with status -1.
		assertNull(TorrozaAdFetcher.getAd(context, service, activity, "top", tag("105", "banner-empty.html", ""), 5000));
		assertTrue(waitFor(() -> TestSupport.reported(s_Server, "reqs", null, "105") != null, 10000));
		assertEquals(-1, TestSupport.reported(s_Server, "reqs", null, "105").getInt("status"));
	}
}
