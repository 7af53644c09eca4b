package com.torroza.android.sdks;

import static com.torroza.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torroza.android.TestSupport;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaAdView;
import com.torroza.android.rules.RuleMgr;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AdNetworks;
import stubs.MediationServer;

/** Banners through the networks' SDKs (rules standins-banner.json). */
@RunWith(RobolectricTestRunner.class)
public class SdkBannerTest {

	private static MediationServer s_Server;
	private Activity m_Activity;

	@BeforeClass
	public static void startServer() throws Exception {
		s_Server = TestSupport.startServer();
		AdNetworks.serve(AdNetworks.INMOBI, "bim-app", "InMobi banner");
		AdNetworks.serve(AdNetworks.GREYSTRIPE, "bgs-app", "Greystripe banner");
	}

	@AfterClass
	public static void stopServer() {
		s_Server.stop();
	}

	/** The app starts, and resumes the SDK in its onResume: reports then go every second. */
	@Before
	public void launch() throws Exception {
		m_Activity = TestSupport.launchApp("standins-banner", s_Server.getUrl());
		TorrozaAdManager.init(m_Activity);
		// Positions come from rules fetched after init, so the test waits for "bim" to exist
		// before resuming the SDK.
		assertTrue(waitFor(() -> RuleMgr.getPosition("bim") != null, 10000));
		TorrozaAdManager.resumeTorrozaSDK();
	}

	@Test
	public void inMobiBannerAfterARefusedAdUnit() throws Exception {
		showAndTap("bim", "InMobi banner", "bim2");
		// bim1, the tag before the serving bim2, reports status -1.
		assertEquals(-1, TestSupport.reported(s_Server, "reqs", "bim", "bim1").getInt("status"));
	}

	@Test
	public void greystripeBanner() throws Exception {
		showAndTap("bgs", "Greystripe banner", "bgs1");
	}

	/** Shows the position's banner, checks it is the network's view, taps it. */
	private void showAndTap(String position, String adText, String tag) throws Exception {
		TorrozaAdView view = new TorrozaAdView(position, m_Activity);
		m_Activity.setContentView(view);
		// The network's view is awaited for up to 20 s; then the request report for the serving
		// tag must arrive with status 1.
		assertTrue(waitFor(() -> SdkKit.find(view, adText) != null, 20000));
		assertTrue(waitFor(() -> TestSupport.reported(s_Server, "reqs", position, tag) != null, 10000));
		assertEquals(1, TestSupport.reported(s_Server, "reqs", position, tag).getInt("status"));

		SdkKit.find(view, adText).performClick();
		assertTrue(waitFor(() -> TestSupport.reported(s_Server, "clicks", position, tag) != null, 10000));
	}
}
