package com.torroza.android;

import static com.torroza.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MediationServer;

/** A banner position whose first tag is served by the Google SDK (rules bannersdk.json). */
@RunWith(RobolectricTestRunner.class)
public class BannerSdkTest {

	@Test
	public void admobTagTimesOutAndTheNextTagIsShown() throws Exception {
		MediationServer server = TestSupport.startServer();
		Activity activity = TestSupport.launchApp("bannersdk", server.getUrl());
		TorrozaAdView view = new TorrozaAdView("sdk", activity);
		BannerKit.Listener listener = new BannerKit.Listener();
		view.setListener(listener);
		activity.setContentView(view);

		// Under Robolectric the Google SDK never loads an ad: the tag times out after 7.5 s.
		assertTrue(waitFor(() -> BannerKit.webView(view, activity) != null, 15000));
		TestSupport.finishPage(BannerKit.webView(view, activity));
		assertEquals(1, listener.received);
		assertTrue(waitFor(() -> TestSupport.reported(server, "displays", null, "302") != null, 10000));
		assertEquals(-2, TestSupport.reported(server, "reqs", null, "301").getInt("status"));
		assertEquals(1, TestSupport.reported(server, "reqs", null, "302").getInt("status"));
	}
}
