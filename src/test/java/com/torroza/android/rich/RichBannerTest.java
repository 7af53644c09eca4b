package com.torroza.android.rich;

import static com.torroza.android.TestSupport.waitFor;
import static com.torroza.android.rich.RichKit.child;
import static com.torroza.android.rich.RichKit.lastScript;
import static com.torroza.android.rich.RichKit.navigate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.torroza.android.R;
import com.torroza.android.TestSupport;
import com.torroza.android.TorrozaActivity;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaAdView;
import com.torroza.android.TorrozaAdViewListener;
import com.torroza.android.internal.Ad;
import com.torroza.android.internal.MraidAdLayout;
import com.torroza.android.internal.OrmmaAdLayout;
import com.torroza.android.internal.TorrozaGlobalHandler;
import com.torroza.ormma.view.OrmmaView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.torroza.sourcekit.mraid.MRAIDView;
import org.torroza.sourcekit.mraid.MRAIDViewListener;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import stubs.MediationServer;

/** MRAID banners, expanded in TorrozaActivity, and the app settings the web views honour (rules rich-mraid.json). */
@RunWith(RobolectricTestRunner.class)
public class RichBannerTest {

	/**
	 * Started lazily by the first case and then reused by every later case.
	 */
	private static MediationServer s_Server;
	private Activity m_Activity;
	/**
	 * Listener callbacks and clicks in the order they happen; several cases compare the whole
	 * list.
	 */
	private final List<String> m_Events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		if (s_Server == null)
			s_Server = TestSupport.startServer();
		// A new app per case on the same server.
		m_Activity = TestSupport.launchApp("rich-mraid", s_Server.getUrl());
	}

	/** The web view of the banner's ad, once fetched; the page loads when the test says so. */
	@SuppressWarnings("unchecked")
	private <T extends View> T banner(String position) throws Exception {
		TorrozaAdView view = new TorrozaAdView(position, m_Activity);
		view.setListener(new TorrozaAdViewListener() {
			public void onReceiveAd(TorrozaAdView adView) { m_Events.add("receive"); }
			public void onFailedToReceiveAd(TorrozaAdView adView) { m_Events.add("failed"); }
			public void onPresentScreen(TorrozaAdView adView) { m_Events.add("present"); }
			public void onDismissScreen(TorrozaAdView adView) { m_Events.add("dismiss"); }
			public void onHide(TorrozaAdView adView) { m_Events.add("hide"); }
			public void onResize(TorrozaAdView adView, int width, int height) { m_Events.add("resize " + width + "x" + height); }
			public void onResizeClosed(TorrozaAdView adView) { m_Events.add("resizeClosed"); }
		});
		// Records whether a click landed on the banner itself or on some other view.
		view.setOnClickListener(v -> m_Events.add(v == view ? "click" : "click elsewhere"));
		m_Activity.setContentView(view);
		Field next = TorrozaAdView.class.getDeclaredField("m_NextAd");
		next.setAccessible(true);
		// Reflection errors count as not ready, so the poll keeps going until the 10 s limit.
		assertTrue(waitFor(() -> { try { return next.get(view) != null; } catch (Exception e) { return false; } }, 10000));
		// The web view is the first child of the ad layout's view; the unchecked cast gives the
		// caller the type it expects.
		return (T) child(((Ad) next.get(view)).getLayout(m_Activity).getView(), 0);
	}

	@Test
	public void mraidBannerOpensResizesExpandsIntoTorrozaActivityAndCloses() throws Exception {
		MRAIDView web = banner("banner");
		// The SDK answers the page's request for mraid.js itself.
		WebResourceResponse bridge = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, s_Server.getUrl() + "/ads/mraid.js");
		InputStream shipped = MRAIDView.class.getResourceAsStream("mraid.js");
		// The \A delimiter reads each stream whole, so the served script must equal the one
		// bundled with MRAIDView.
		assertEquals(new Scanner(shipped).useDelimiter("\\A").next(), new Scanner(bridge.getData()).useDelimiter("\\A").next());

		assertNotNull(shadowOf(web).getWebChromeClient()); // popups are allowed: their dialogs show
		// Only the page finish makes the banner report receive and become viewable.
		TestSupport.finishPage(web);
		assertEquals("[receive]", m_Events.toString());
		assertEquals("mraid._setViewable(true);", lastScript(web));
		// The tap comes before the open; the open then starts an activity with the decoded URL,
		// and a click for tag b1 reaches the server.
		RichKit.tap(web);
		navigate(web, "mraid://open?url=http%3A%2F%2Frich.example%2Fb");
		assertEquals("http://rich.example/b", RichKit.started().getDataString());
		assertTrue(waitFor(() -> TestSupport.reported(s_Server, "clicks", null, "b1") != null, 10000));

		navigate(web, "mraid://resize?width=300&height=250&offsetX=0&offsetY=10");
		assertEquals("mraid._fire(\"sizeChange\",300,250);", lastScript(web));
		// Ad serving stops while the banner is resized, and the close turns it back on.
		assertTrue(waitFor(() -> !TorrozaGlobalHandler.isGlobalAdServingEnabled(), 5000));
		navigate(web, "mraid://close");
		assertTrue(waitFor(TorrozaGlobalHandler::isGlobalAdServingEnabled, 5000));
		assertEquals("[receive, click, resize 300x250, resizeClosed]", m_Events.toString());

		// Kept so the test can check that the web view returns to this same layout.
		MraidAdLayout layout = (MraidAdLayout) web.getParent();
		navigate(web, "mraid://expand");
		assertTrue(waitFor(() -> m_Events.contains("present"), 5000));
		assertTrue(!TorrozaGlobalHandler.isGlobalAdServingEnabled());
		ActivityController<TorrozaActivity> controller = RichKit.start(TorrozaActivity.class);
		TorrozaActivity host = controller.get();
		// The web view itself, not a copy, now sits inside TorrozaActivity's ad container.
		assertSame(web, child(child(host.findViewById(R.id.ad_container_layout_id), 0), 0));
		assertNotNull(host.findViewById(R.id.close_button_layout_id));

		host.onBackPressed();
		assertTrue(host.isFinishing());
		controller.pause().stop().destroy();
		assertTrue(waitFor(() -> m_Events.contains("dismiss"), 5000));
		// Once the activity is destroyed, the web view is back in its layout and the state is
		// reset to default.
		assertSame(layout, web.getParent());
		assertEquals("mraid._setState(\"default\");", lastScript(web));
		assertTrue(TorrozaGlobalHandler.isGlobalAdServingEnabled());
	}

	@Test
	public void ormmaBannerCoversTheScreenUntilItsCloseOrBackPutsItBack() throws Exception {
		OrmmaView web = banner("ormma");
		OrmmaAdLayout layout = (OrmmaAdLayout) web.getParent();
		TestSupport.finishPage(web);
		// The auto-action allowance lets this untapped navigation open the URL, and removing it
		// right away limits it to this navigation.
		TorrozaAdManager.addAutoActionAllowedPosition("ormma");
		navigate(web, "http://rich.example/o");
		TorrozaAdManager.removeAutoActionAllowedPosition("ormma");
		assertEquals("http://rich.example/o", RichKit.started().getDataString());

		for (int round = 1; round <= 2; round++) { // closed by the ad, then by Back
			// A copy of round that the lambdas can capture.
			int n = round;
			navigate(web, "ormma://expand");
			assertTrue(waitFor(() -> Collections.frequency(m_Events, "present") == n, 5000));
			assertTrue(!TorrozaGlobalHandler.isGlobalAdServingEnabled());
			ActivityController<TorrozaActivity> controller = RichKit.start(TorrozaActivity.class);
			assertSame(web, child(child(controller.get().findViewById(R.id.ad_container_layout_id), 0), 0));
			if (round == 1)
				navigate(web, "ormma://close");
			else
				controller.get().onBackPressed();
			assertTrue(controller.get().isFinishing());
			controller.pause().stop().destroy();
			assertTrue(waitFor(() -> web.getParent() == layout && Collections.frequency(m_Events, "dismiss") == n, 5000));
			// The banner returns at its inline MATCH_PARENT height.
			assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
			assertTrue(TorrozaGlobalHandler.isGlobalAdServingEnabled());
		}
		// closed by the ad before TorrozaActivity has it: back at once, and the activity finds nothing
		navigate(web, "ormma://expand");
		assertTrue(waitFor(() -> Collections.frequency(m_Events, "present") == 3, 5000));
		// Closed before TorrozaActivity starts: the web view is back at once, and the activity
		// then finishes because it finds no ad.
		navigate(web, "ormma://close");
		assertSame(layout, web.getParent());
		assertTrue(RichKit.start(TorrozaActivity.class).get().isFinishing());
		navigate(web, "ormma://hide");
		assertTrue(waitFor(() -> m_Events.contains("hide"), 5000));
		assertEquals("[receive, present, dismiss, present, dismiss, present, dismiss, hide]", m_Events.toString());
	}

	@Test
	public void webViewsHonourPopupAutoActionAndFeatureSettings() throws Exception {
		// Global settings, undone in finally so later cases start from the defaults.
		TorrozaAdManager.setAreJavascriptPromptsAndAlertsAllowed(false);
		TorrozaAdManager.addAutoActionAllowedPosition("settings");
		TorrozaAdManager.setFeatures(new String[] { TorrozaAdManager.FEATURE_NO_SMS });
		try {
			MRAIDView web = banner("settings");
			// With prompts and alerts disallowed, the popup blocker script comes before the ad's
			// markup.
			assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith(
					"<script type=\"text/javascript\">" + Ad.getJavascriptPopupBlocker() + "</script>"));
			// With the content hidden, the last script after the page finishes is the ready call
			// rather than a viewable one.
			m_Activity.findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
			TestSupport.finishPage(web);
			// FEATURE_NO_SMS reports sms as false to the ad.
			assertEquals("mraid._ready(\"inline\",{\"sms\":false,\"tel\":true,\"inlineVideo\":true});", lastScript(web));
			navigate(web, "sms:123");
			// The sms: link starts nothing.
			assertNull(RichKit.started());
			navigate(web, "http://rich.example/auto");
			// The auto-action allowance lets an untapped http navigation start an activity.
			assertEquals("http://rich.example/auto", RichKit.started().getDataString());
		} finally {
			TorrozaAdManager.setAreJavascriptPromptsAndAlertsAllowed(true);
			TorrozaAdManager.removeAutoActionAllowedPosition("settings");
			TorrozaAdManager.setFeatures(null);
		}
	}
}
