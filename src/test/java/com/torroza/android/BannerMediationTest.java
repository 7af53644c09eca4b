/*
 * Calls TorrozaAdapter.requestBannerAd the way the mediation host would, using a fresh adapter and
 * a recording host listener for each test. It checks that the request's targeting reaches
 * TorrozaAdManager and that the host hears of success only once the page has loaded, or of failure
 * when the position has no ad. The server stub starts once and is shared by the tests; each test
 * relaunches the app with the bannermed rules pointed at it.
 */
package com.torroza.android;

import static com.torroza.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.MediationBannerAdapter;
import com.google.ads.mediation.MediationBannerListener;
import com.google.ads.mediation.torroza.TorrozaAdapter;
import com.google.ads.mediation.torroza.TorrozaExtras;
import com.google.ads.mediation.torroza.TorrozaServerParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import stubs.MediationServer;

/** TorrozaAdapter's banner as the Google mediation host requests it (rules bannermed.json). */
@RunWith(RobolectricTestRunner.class)
public class BannerMediationTest {

	/**
	 * Static so the stub is started once and shared by all tests of the class.
	 */
	private static MediationServer s_Server;
	private Activity activity;
	private final TorrozaAdapter adapter = new TorrozaAdapter();
	private int received;
	private AdRequest.ErrorCode failure;

	/**
	 * Counts successes and keeps the last failure code for the assertions.
	 */
	private final MediationBannerListener host = new MediationBannerListener() {
		public void onReceivedAd(MediationBannerAdapter<?, ?> a) { received++; }
		public void onFailedToReceiveAd(MediationBannerAdapter<?, ?> a, AdRequest.ErrorCode code) { failure = code; }
		public void onPresentScreen(MediationBannerAdapter<?, ?> a) {}
		public void onDismissScreen(MediationBannerAdapter<?, ?> a) {}
		public void onLeaveApplication(MediationBannerAdapter<?, ?> a) {}
		public void onClick(MediationBannerAdapter<?, ?> a) {}
	};

	@Before
	public void setUp() throws Exception {
		if (s_Server == null)
			s_Server = TestSupport.startServer();
		activity = TestSupport.launchApp("bannermed", s_Server.getUrl());
	}

	private void request(String position, MediationAdRequest request) throws Exception {
		TorrozaServerParameters parameters = new TorrozaServerParameters();
		// The position is the only server parameter; the extras are left empty.
		parameters.load(Collections.singletonMap("position", position));
		adapter.requestBannerAd(host, activity, parameters, AdSize.BANNER, request, new TorrozaExtras());
	}

	@Test
	public void hostGetsTheBannerWithTheRequestsTargeting() throws Exception {
		GregorianCalendar birthday = new GregorianCalendar(1990, GregorianCalendar.MAY, 17);
		Set<String> keywords = new HashSet<String>(Collections.singletonList("sports"));
		request("med", new MediationAdRequest(birthday.getTime(), AdRequest.Gender.FEMALE, keywords, false, null));
		assertEquals(TorrozaAdManager.Gender.Female, TorrozaAdManager.getGender());
		assertEquals(birthday.getTimeInMillis(), TorrozaAdManager.getBirthday().getTimeInMillis());
		// The delta of 1 allows for a birthday not yet reached this year: in year Y before May 17
		// the age is Y - 1991, one less than Y - 1990.
		assertEquals(new GregorianCalendar().get(GregorianCalendar.YEAR) - 1990, TorrozaAdManager.getAge(), 1);
		assertEquals("sports", TorrozaAdManager.getKeywords());

		// The host shows the view only once it is received: it is not attached while it loads.
		TorrozaAdView view = (TorrozaAdView) adapter.getBannerView();
		// Waits until the adapter's view holds the ad's WebView.
		assertTrue(waitFor(() -> BannerKit.webView(view, activity) != null, 10000));
		// Loading alone is not success: received stays 0 until finishPage ends the page load.
		assertEquals(0, received);
		TestSupport.finishPage(BannerKit.webView(view, activity));
		assertEquals(1, received);
	}

	@Test
	public void hostIsToldOfANetworkErrorWhenThePositionHasNoAd() throws Exception {
		// An empty request, for a position the rules give no ad.
		request("none", new MediationAdRequest(null, null, null, false, null));
		assertTrue(waitFor(() -> failure != null, 10000));
		// A position with no ad reaches the host as NETWORK_ERROR.
		assertEquals(AdRequest.ErrorCode.NETWORK_ERROR, failure);
		assertEquals(0, received);
	}
}
