/*
 * Builds the MRAID and ORMMA views directly, with a listener that records each call. It checks
 * which page commands reach that listener, in what order, and what they do to the view. Commands
 * are fed through the view's WebViewClient as URLs, and RichKit.tap stands in for the user; no ad
 * server is started.
 */
package com.torroza.android.rich;

import static com.torroza.android.rich.RichKit.lastScript;
import static com.torroza.android.rich.RichKit.navigate;
import static com.torroza.android.rich.RichKit.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.torroza.android.TestSupport;
import com.torroza.android.TorrozaActivity;
import com.torroza.android.TorrozaAdManager;
import com.torroza.ormma.view.OrmmaView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.torroza.sourcekit.mraid.MRAIDView;
import org.torroza.sourcekit.mraid.MRAIDViewListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules rich media ads rest on: which commands the ad views carry out, and when. */
@RunWith(RobolectricTestRunner.class)
public class RichRulesTest {

	private Activity m_Activity;
	/**
	 * Each listener call is appended here, so the asserted string shows both which calls came and
	 * their order.
	 */
	private final List<String> m_Calls = new ArrayList<String>();

	@Before
	public void setUp() {
		m_Activity = TestSupport.launchApp("rich-rules", "http://127.0.0.1:1");
		// the app's popup setting, which init would read from its manifest
		TorrozaAdManager.setAreJavascriptPromptsAndAlertsAllowed(true);
	}

	@Test
	public void mraidCommandsOutOfPlaceOrWithoutATapAreRefused() {
		// A one-element array lets the anonymous listener read a flag that the test changes later.
		boolean[] acceptResize = { false };
		MRAIDView web = new MRAIDView(m_Activity, "p", false, new MRAIDViewListener() {
			public void mraidViewLoaded(MRAIDView v) { m_Calls.add("loaded"); }
			public void mraidViewExpand(MRAIDView v) { m_Calls.add("expand"); }
			public void mraidViewClose(MRAIDView v) { m_Calls.add("close"); }
			public boolean mraidViewResize(MRAIDView v, int w, int h, int x, int y) { m_Calls.add("resize"); return acceptResize[0]; }
			public void mraidViewClick(MRAIDView v) { m_Calls.add("click"); }
		});
		m_Activity.setContentView(web);
		// A null answer means the client supplies no response of its own, so the WebView loads the
		// script itself.
		assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "http://rich.example/ad.js"));
		// Close reaches the listener neither before the page finishes nor right after it; only
		// loaded does.
		navigate(web, "mraid://close");
		TestSupport.finishPage(web);
		navigate(web, "mraid://close");
		assertEquals("[loaded]", m_Calls.toString());

		// An open with no tap starts nothing. Neither does one after a tap followed by 3 s on the
		// main looper, nor a tel: link after a fresh tap while FEATURE_NO_PHONE is set.
		navigate(web, "mraid://open?url=http%3A%2F%2Frich.example%2Fr");
		tap(web);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		navigate(web, "mraid://open?url=http%3A%2F%2Frich.example%2Fr");
		TorrozaAdManager.setFeatures(new String[] { TorrozaAdManager.FEATURE_NO_PHONE });
		tap(web);
		navigate(web, "tel:555");
		TorrozaAdManager.setFeatures(null);
		assertNull(RichKit.started());

		// The malformed resize errors without asking the listener; the well-formed one asks it,
		// and its false answer also gives an error.
		navigate(web, "mraid://resize?width=300&height=x&offsetX=0&offsetY=0");
		assertTrue(lastScript(web).startsWith("mraid._fire(\"error\""));
		navigate(web, "mraid://resize?width=300&height=250&offsetX=0&offsetY=0");
		assertTrue(lastScript(web).startsWith("mraid._fire(\"error\""));
		// Expand sets the state and calls the listener once; a second expand does not call it
		// again.
		navigate(web, "mraid://expand");
		assertEquals("mraid._setState(\"expanded\");", lastScript(web));
		navigate(web, "mraid://expand");
		acceptResize[0] = true;
		// Once expanded, resize errors even though the listener would now accept it, and the
		// listener is not asked, which leaves [loaded, resize, expand].
		navigate(web, "mraid://resize?width=300&height=250&offsetX=0&offsetY=0");
		assertTrue(lastScript(web).startsWith("mraid._fire(\"error\""));
		assertEquals("[loaded, resize, expand]", m_Calls.toString());
	}

	@Test
	public void ormmaCountsEachOpenOnceAndClosesStepByStep() {
		// With only a position extra, the TorrozaActivity finishes itself as soon as it is
		// created.
		TorrozaActivity host = Robolectric.buildActivity(TorrozaActivity.class,
				new Intent().putExtra("com.torroza.InterstitialAdPosition", "p")).create().get();
		assertTrue(host.isFinishing());
		OrmmaView web = new OrmmaView(m_Activity);
		web.setListener(new OrmmaView.OrmmaViewListener() {
			public boolean onReady() { m_Calls.add("ready"); return false; }
			public boolean onResize() { m_Calls.add("resize"); return false; }
			public boolean onResizeClose() { m_Calls.add("resizeClose"); return false; }
			public boolean onExpand() { m_Calls.add("expand"); return false; }
			public boolean onExpandClose() { m_Calls.add("expandClose"); return false; }
			public boolean onEventFired() { return false; }
			public void handleRequest(String url) { }
			public void onFinishedLoading() { m_Calls.add("finished"); }
			public void onBillableEvent() { m_Calls.add("billable"); }
			public void onClick() { m_Calls.add("click"); }
			public void onHide() { m_Calls.add("hide"); }
		});
		// The view starts at 320 by 50, the height the closes below return to.
		m_Activity.setContentView(web, new FrameLayout.LayoutParams(320, 50));
		// A tap before loading counts as a click and the plain http navigation is not reported.
		// Finishing gives finished then ready, and an open after a tap adds one billable event
		// besides the tap's click.
		tap(web);
		navigate(web, "http://rich.example/before");
		TestSupport.finishPage(web);
		tap(web);
		navigate(web, "ormma://open?url=http%3A%2F%2Frich.example%2Fafter");
		assertEquals("[click, finished, ready, click, billable]", m_Calls.toString());
		m_Calls.clear();

		navigate(web, "ormma://resize?width=300&height=250");
		// Resize sets the height to 250. Close after expand returns it to 50 through onExpandClose
		// alone, and a second close hides the view; onResizeClose is never called.
		assertEquals(250, web.getLayoutParams().height);
		navigate(web, "ormma://expand");
		navigate(web, "ormma://close");
		assertEquals(50, web.getLayoutParams().height);
		navigate(web, "ormma://close");
		assertEquals(View.GONE, web.getVisibility());
		navigate(web, "ormma://hide");
		assertEquals("[resize, expand, expandClose, hide]", m_Calls.toString());
	}
}
