/*
 * Follows four banner views through their refresh rules by counting the stub server's requests for
 * each one, told apart by the query v=a..d. View a refreshes at the minimum interval, b is hidden,
 * c is detached, and d has an interval of 0, so it fetches only on rollover or a nudge. The test
 * also checks that turning global serving off holds back a rollover until serving is back on and
 * the fetchers are nudged.
 */
package com.torroza.android;

import static com.torroza.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.torroza.android.internal.TorrozaAdFetcher;
import com.torroza.android.internal.TorrozaGlobalHandler;
import com.torroza.android.rules.RuleMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MediationServer;

/** Banner refresh (rules bannerrefresh.json: positions ra..rd, each fetching banner-ad.html?v=a..d). */
@RunWith(RobolectricTestRunner.class)
public class BannerRefreshTest {

	/**
	 * A field so the lambdas passed to waitFor can read it through fetches.
	 */
	private MediationServer server;

	/**
	 * Counts banner-ad.html requests whose query is exactly v=<v>.
	 */
	private int fetches(String v) {
		return BannerKit.requests(server, "/ads/banner-ad.html", "v=" + v);
	}

	@Test
	public void viewsRefreshOnlyWhenDueShownAndServingAndOnRolloverOrNudge() throws Exception {
		server = TestSupport.startServer();
		Activity activity = TestSupport.launchApp("bannerrefresh", server.getUrl());
		LinearLayout root = new LinearLayout(activity);
		TorrozaAdView[] views = new TorrozaAdView[4];
		BannerKit.Listener listener = new BannerKit.Listener();
		// The views start before the first rules arrive: their fetchers wait for RuleMgr's nudge.
		synchronized (RuleMgr.class) {
			for (int i = 0; i < views.length; i++) {
				views[i] = new TorrozaAdView("r" + "abcd".charAt(i), activity);
				views[i].setListener(listener);
				root.addView(views[i]);
			}
			views[0].setRefreshInterval(1); // raised to the minimum, 10 s
			views[1].setRefreshInterval(10000);
			views[2].setRefreshInterval(10000);
			views[3].setRefreshInterval(0);
			activity.setContentView(root);
			Thread.sleep(500);
		}
		// Start of the first round, used later to check a's interval of at least 10 s.
		long first = System.currentTimeMillis();
		// One first fetch per view, and d has an ad to roll over.
		assertTrue(waitFor(() -> fetches("a") + fetches("b") + fetches("c") + fetches("d") == 4
				&& BannerKit.field(views[3], "m_NextAd") != null, 10000));

		// From here b is hidden and c detached; neither should fetch again.
		views[1].setVisibility(View.GONE);
		root.removeView(views[2]);

		// Kept so the check below can see that the rollover replaced d's ad.
		Object shown = BannerKit.field(views[3], "m_NextAd");
		views[3].rollover();
		// the fetch has ended (a rollover asked during a fetch is answered by that fetch)
		assertTrue(waitFor(() -> fetches("d") == 2 && BannerKit.field(views[3], "m_NextAd") != shown, 5000));

		TorrozaGlobalHandler.setGlobalAdServingEnabled(false);
		views[3].rollover();
		// Waits the full 500 ms, since a fetch that never happens cannot be waited for.
		waitFor(() -> false, 500);
		assertEquals(2, fetches("d"));
		TorrozaGlobalHandler.setGlobalAdServingEnabled(true);
		// Serving is back on; the nudge is what brings d's held rollover back.
		TorrozaAdFetcher.nudgeAllFetchers();
		assertTrue(waitFor(() -> fetches("d") == 3, 5000));

		assertTrue(waitFor(() -> fetches("a") == 2, 15000));
		// 9 s rather than 10 leaves a second of slack for timing.
		assertTrue(System.currentTimeMillis() - first >= 9000);
		waitFor(() -> false, 1000);
		// One more second passes; b, c and d must still be at their counts.
		assertEquals(1, fetches("b"));
		assertEquals(1, fetches("c"));
		assertEquals(3, fetches("d"));
		assertEquals(0, listener.failed);

		views[1].setVisibility(View.VISIBLE);
		// Showing b again is enough to make it fetch.
		assertTrue(waitFor(() -> fetches("b") == 2, 5000));
	}
}
