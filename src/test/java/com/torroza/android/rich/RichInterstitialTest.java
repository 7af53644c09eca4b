/*
 * Runs interstitials for the rich-int rules end to end against a stub MediationServer under
 * Robolectric. Each test creates a TorrozaInterstitial for one position, waits for its first
 * listener event, displays it, builds the TorrozaActivity the SDK started, and then plays the page
 * by feeding URLs to the web view's client. A RichKit.Events listener records the events in order.
 * The server's reports are then checked for the status, display, click and price of each tag.
 */
package com.torroza.android.rich;

import static com.torroza.android.TestSupport.waitFor;
import static com.torroza.android.rich.RichKit.child;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.Button;

import com.google.ads.AdRequest;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.MediationInterstitialAdapter;
import com.google.ads.mediation.MediationInterstitialListener;
import com.google.ads.mediation.torroza.TorrozaAdapter;
import com.google.ads.mediation.torroza.TorrozaServerParameters;
import com.torroza.android.R;
import com.torroza.android.TestSupport;
import com.torroza.android.TorrozaActivity;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaInterstitial;
import com.torroza.android.internal.Ad;
import com.torroza.android.internal.MraidAdLayout;
import com.torroza.android.internal.OrmmaAdLayout;
import com.torroza.android.internal.TorrozaGlobalHandler;
import com.torroza.ormma.view.OrmmaView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.MediationServer;

/** Interstitials from the ad server, shown in TorrozaActivity (rules rich-int.json). */
@RunWith(RobolectricTestRunner.class)
public class RichInterstitialTest {

	/**
	 * Created by the first setUp and reused by every later test in the class, so all tests report
	 * to one server.
	 */
	private static MediationServer s_Server;
	private Activity m_Activity;
	private final RichKit.Events m_Events = new RichKit.Events();

	@Before
	public void setUp() throws Exception {
		if (s_Server == null)
			s_Server = TestSupport.startServer();
		m_Activity = TestSupport.launchApp("rich-int", s_Server.getUrl());
	}

	/**
	 * Creating the interstitial is enough to start its request; this only waits up to 20 s for the
	 * first event and leaves checking which one to the caller.
	 */
	private TorrozaInterstitial fetch(String position) throws Exception {
		TorrozaInterstitial interstitial = new TorrozaInterstitial(position, m_Activity, m_Events);
		assertTrue(waitFor(() -> !m_Events.list.isEmpty(), 20000));
		return interstitial;
	}

	@Test
	public void failingAndRejectedTagsArePassedOverAndTheMraidAdShowsAndClosesItself() throws Exception {
		TorrozaInterstitial interstitial = fetch("mraid");
		assertEquals("[received]", m_Events.toString());

		interstitial.display();
		// RichKit.start pops the intent the SDK just started, asserts that it targets
		// TorrozaActivity and runs it through setup(), so the activity's views exist from here on.
		TorrozaActivity host = RichKit.start(TorrozaActivity.class).get();
		assertEquals("[received, display]", m_Events.toString());
		// The container's first child is the MRAID layout, whose first child is the WebView
		// holding the ad markup.
		MraidAdLayout layout = (MraidAdLayout) child(host.findViewById(R.id.ad_container_layout_id), 0);
		WebView web = (WebView) child(layout, 0);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("MRAID ad"));
		// Finishing the page makes the view send its ready call, with "interstitial" as the first
		// argument.
		TestSupport.finishPage(web);
		assertTrue(RichKit.lastScript(web).startsWith("mraid._ready(\"interstitial\""));

		Button close = host.findViewById(R.id.close_button_layout_id);
		assertEquals("Close", close.getText().toString());
		// navigate hands the URL straight to the view's WebViewClient, as a page redirect would; a
		// custom close leaves the native button in place but fully transparent.
		RichKit.navigate(web, "mraid://useCustomClose?useCustomClose=true");
		assertEquals(0f, close.getAlpha(), 0f);
		// An interstitial refuses expand: an error event goes back to the page and no activity is
		// started.
		RichKit.navigate(web, "mraid://expand");
		assertTrue(RichKit.lastScript(web).contains("\"error\""));
		assertNull(RichKit.started());

		// A close from the page ends the whole interstitial: the listener gets dismiss, the host
		// finishes and the web view is cleared to about:blank.
		RichKit.navigate(web, "mraid://close");
		assertTrue(waitFor(() -> m_Events.list.contains("dismiss"), 5000));
		assertTrue(host.isFinishing());
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		// The display report for m3 is awaited first; the three request reports are then read
		// without waiting.
		assertTrue(waitFor(() -> TestSupport.reported(s_Server, "displays", null, "m3") != null, 10000));
		// m1 and m2 are passed over with statuses -3 and -1, and m3, the tag that served, reports
		// 1.
		assertEquals(-3, TestSupport.reported(s_Server, "reqs", null, "m1").getInt("status"));
		assertEquals(-1, TestSupport.reported(s_Server, "reqs", null, "m2").getInt("status"));
		assertEquals(1, TestSupport.reported(s_Server, "reqs", null, "m3").getInt("status"));
	}

	@Test
	public void autoDisplayShowsTheOrmmaAdOnReceiptAndCloseDismissesIt() throws Exception {
		// Auto display is a static switch, so the finally block turns it off again before any
		// other test runs.
		TorrozaInterstitial.setAutoDisplay(true);
		try {
			fetch("ormma");
			// With auto display the display event follows the receipt on its own, so the test
			// waits for a second event instead of calling display().
			assertTrue(waitFor(() -> m_Events.list.size() == 2, 5000));
			assertEquals("[received, display]", m_Events.toString());
		} finally {
			TorrozaInterstitial.setAutoDisplay(false);
		}
		TorrozaActivity host = RichKit.start(TorrozaActivity.class).get();
		OrmmaAdLayout layout = (OrmmaAdLayout) child(host.findViewById(R.id.ad_container_layout_id), 0);
		assertSame(host, layout.getOrmmaView().mContext);
		String page = shadowOf(layout.getOrmmaView()).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("ORMMA ad"));
		// This page carries no popup blocker script, unlike the RTB test, where prompts and alerts
		// are disallowed while the host starts.
		assertFalse(page.contains(Ad.getJavascriptPopupBlocker()));

		host.findViewById(R.id.close_button_layout_id).performClick();
		assertTrue(waitFor(() -> m_Events.list.contains("dismiss"), 5000));
		assertTrue(host.isFinishing());
		// Back on a host that is already finishing must not report a second dismiss, so the list
		// has to stay at three events for 500 ms.
		host.onBackPressed();
		assertFalse(waitFor(() -> m_Events.list.size() > 3, 500));
	}

	@Test
	public void ormmaCommandsReachTheLayoutsListener() throws Exception {
		fetch("ormma").display();
		TorrozaActivity host = RichKit.start(TorrozaActivity.class).get();
		OrmmaAdLayout layout = (OrmmaAdLayout) child(host.findViewById(R.id.ad_container_layout_id), 0);
		OrmmaView web = layout.getOrmmaView();
		TestSupport.finishPage(web);
		// ORMMA's ready call takes no argument, unlike MRAID's.
		assertEquals("ormma._ready();", RichKit.lastScript(web));

		RichKit.navigate(web, "ormma://expand");
		// Expand marks the layout expanded and shortly afterwards turns ad serving off globally;
		// close undoes both.
		assertTrue(layout.isExpanded());
		assertTrue(waitFor(() -> !TorrozaGlobalHandler.isGlobalAdServingEnabled(), 5000));
		assertEquals("ormma._fire(\"stateChange\",\"expanded\");", RichKit.lastScript(web));
		RichKit.navigate(web, "ormma://close");
		assertFalse(layout.isExpanded());
		assertTrue(waitFor(TorrozaGlobalHandler::isGlobalAdServingEnabled, 5000));

		// Without a tap before it, open is ignored. After RichKit.tap sends a down and an up at
		// (1,1), the same open starts an intent with the decoded URL, and a click is reported for
		// o1.
		RichKit.navigate(web, "ormma://open?url=http%3A%2F%2Frich.example%2Fo");
		assertNull(RichKit.started());
		RichKit.tap(web);
		RichKit.navigate(web, "ormma://open?url=http%3A%2F%2Frich.example%2Fo");
		assertEquals("http://rich.example/o", RichKit.started().getDataString());
		assertTrue(waitFor(() -> TestSupport.reported(s_Server, "clicks", null, "o1") != null, 10000));

		// Hide ends the interstitial as close does: it dismisses and finishes the host.
		RichKit.navigate(web, "ormma://hide");
		assertTrue(waitFor(() -> m_Events.list.contains("dismiss"), 5000));
		assertTrue(host.isFinishing());
	}

	@Test
	public void rtbJsonIsUnwrappedItsPriceReportedAndBackCloses() throws Exception {
		fetch("rtb").display();
		// The static popup setting is off only while the host is built, and the finally block
		// restores it.
		TorrozaAdManager.setAreJavascriptPromptsAndAlertsAllowed(false);
		TorrozaActivity host;
		try {
			host = RichKit.start(TorrozaActivity.class).get();
		} finally {
			TorrozaAdManager.setAreJavascriptPromptsAndAlertsAllowed(true);
		}
		OrmmaAdLayout layout = (OrmmaAdLayout) child(host.findViewById(R.id.ad_container_layout_id), 0);
		String page = shadowOf(layout.getOrmmaView()).getLastLoadDataWithBaseURL().data;
		// With popups disallowed, the page holds the blocker script and closes that script
		// element, then ends with the ad's own markup.
		assertTrue(page.contains(Ad.getJavascriptPopupBlocker() + "</script>"));
		assertTrue(page.endsWith("RTB ad</a>"));
		host.onBackPressed();
		assertTrue(waitFor(() -> m_Events.list.contains("dismiss"), 5000));
		assertTrue(waitFor(() -> TestSupport.reported(s_Server, "reqs", null, "r1") != null, 10000));
		// The request report for r1 carries the price as the string "0.75" along with the buyer.
		assertEquals("0.75", TestSupport.reported(s_Server, "reqs", null, "r1").getString("pru"));
		assertEquals("buyer-9", TestSupport.reported(s_Server, "reqs", null, "r1").getString("buyer"));
	}

	@Test
	public void noServingTagGivesFailedToReceiveToTheListenerOfTheLatestRequest() throws Exception {
		TorrozaInterstitial interstitial = fetch("none");
		assertEquals("[failed]", m_Events.toString());
		assertTrue(waitFor(() -> TestSupport.reported(s_Server, "reqs", null, "n2") != null, 10000));
		// Both tags are reported as passed over, n1 with -3 and n2 with -1.
		assertEquals(-3, TestSupport.reported(s_Server, "reqs", null, "n1").getInt("status"));
		assertEquals(-1, TestSupport.reported(s_Server, "reqs", null, "n2").getInt("status"));

		RichKit.Events second = new RichKit.Events();
		// A new request on the same interstitial with a second listener: the failure reaches only
		// that listener, and the first list still holds its one failed event.
		interstitial.getNewAd(m_Activity, second);
		assertTrue(waitFor(() -> !second.list.isEmpty(), 20000));
		assertEquals("[failed]", second.toString());
		assertEquals("[failed]", m_Events.toString());
	}

	@Test
	public void adMobMediationInterstitialReachesTheHostsListener() throws Exception {
		// AdMob's callbacks are recorded as strings so that their order can be compared directly.
		List<String> host = new ArrayList<String>();
		MediationInterstitialListener listener = new MediationInterstitialListener() {
			public void onReceivedAd(MediationInterstitialAdapter<?, ?> a) { host.add("received"); }
			public void onFailedToReceiveAd(MediationInterstitialAdapter<?, ?> a, AdRequest.ErrorCode e) { host.add("failed"); }
			public void onPresentScreen(MediationInterstitialAdapter<?, ?> a) { host.add("present"); }
			public void onDismissScreen(MediationInterstitialAdapter<?, ?> a) { host.add("dismiss"); }
			public void onLeaveApplication(MediationInterstitialAdapter<?, ?> a) { host.add("leave"); }
		};
		TorrozaServerParameters params = new TorrozaServerParameters();
		// The position comes from the map AdMob would pass; "ormma" selects the same rules as the
		// ORMMA tests above.
		params.load(Collections.singletonMap("position", "ormma"));
		TorrozaAdapter adapter = new TorrozaAdapter();
		adapter.requestInterstitialAd(listener, m_Activity, params,
				new MediationAdRequest(null, AdRequest.Gender.FEMALE, Collections.singleton("cars"), false, null), null);
		assertTrue(waitFor(() -> !host.isEmpty(), 20000));
		assertEquals("[received]", host.toString());

		adapter.showInterstitial();
		// showInterstitial starts the same TorrozaActivity that display() does, and AdMob sees it
		// as present; back then reaches AdMob as dismiss.
		TorrozaActivity activity = RichKit.start(TorrozaActivity.class).get();
		assertEquals("[received, present]", host.toString());
		activity.onBackPressed();
		assertTrue(waitFor(() -> host.size() == 3, 5000));
		assertEquals("[received, present, dismiss]", host.toString());
	}
}
