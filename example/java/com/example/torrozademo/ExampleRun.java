/*
 * Runs DemoActivity under Robolectric against a MediationServer, then plays the Google mediation
 * host driving TorrozaAdapter in the same activity. run() moves through fixed stages, and each
 * stage waits in play() for a condition on the recorded events. play() keeps the device going: it
 * idles the main looper and plays each full-screen TorrozaActivity the SDK starts through
 * showFullScreen(), which taps Close. BannerHost and InterstitialHost record their callbacks in
 * m_HostEvents and act on a received ad, as a host would.
 */
package com.example.torrozademo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.MediationBannerAdapter;
import com.google.ads.mediation.MediationBannerListener;
import com.google.ads.mediation.MediationInterstitialAdapter;
import com.google.ads.mediation.MediationInterstitialListener;
import com.google.ads.mediation.torroza.TorrozaAdapter;
import com.google.ads.mediation.torroza.TorrozaExtras;
import com.google.ads.mediation.torroza.TorrozaServerParameters;
import com.torroza.android.R;
import com.torroza.android.TorrozaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.MediationServer;
import stubs.RenderingWebView;

/**
 * Runs DemoActivity under Robolectric against the stand-in server, playing what the device does
 * (permissions, starting and closing activities, the user tapping Close, the WebView renderer)
 * and then the Google mediation host, which loads TorrozaAdapter. Run it with
 * mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenderingWebView.class)
public class ExampleRun {

	/**
	 * Appended by the host callbacks and read by play's condition; a CopyOnWriteArrayList lets
	 * both happen without a lock.
	 */
	private final List<String> m_HostEvents = new CopyOnWriteArrayList<String>();
	/**
	 * Shared by run, showFullScreen (pause and resume around a full-screen ad) and BannerHost (its
	 * layout).
	 */
	private ActivityController<DemoActivity> m_Demo;

	@Test
	public void run() throws Exception {
		// The port comes from the system property example.port, or 0 when it is not set; the URL
		// handed to the app is read back from the server.
		MediationServer server = new MediationServer(new File("example/data"), Integer.getInteger("example.port", 0));
		System.out.println("[server] stand-in mediation server at " + server.getUrl());

		// The app is installed with its normal permissions and launched.
		Application app = RuntimeEnvironment.getApplication();
		// Granted before setup, so they are in place when DemoActivity.onCreate initialises the
		// SDK.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		Intent launch = new Intent(app, DemoActivity.class).putExtra(DemoActivity.EXTRA_MEDIATION_URL, server.getUrl());
		// setup() drives create, start and resume, so the banner and interstitial are built and
		// resumeTorrozaSDK has run.
		m_Demo = Robolectric.buildActivity(DemoActivity.class, launch).setup();

		// The interstitial is displayed by DemoActivity.onInterstitialReceived, and its dismiss
		// comes from the Close tap that play plays in showFullScreen.
		play(() -> DemoActivity.EVENTS.contains("banner onReceiveAd")
				&& DemoActivity.EVENTS.contains("interstitial onInterstitialDismiss"), 30000);

		// The Google mediation host loads the adapter for a banner and an interstitial.
		TorrozaAdapter adapter = new TorrozaAdapter();
		MediationAdRequest request = new MediationAdRequest(new GregorianCalendar(1990, GregorianCalendar.MAY, 17).getTime(),
				AdRequest.Gender.FEMALE, Collections.singleton("games"), false, null);
		adapter.requestBannerAd(new BannerHost(adapter), m_Demo.get(), parameters("demo_banner"), AdSize.BANNER,
				request, new TorrozaExtras());
		// BannerHost.onReceivedAd has already added the adapter's banner view under the app's own
		// banner.
		play(() -> m_HostEvents.contains("banner onReceivedAd"), 30000);
		adapter.requestInterstitialAd(new InterstitialHost(adapter), m_Demo.get(), parameters("demo_interstitial"),
				request, new TorrozaExtras());
		// InterstitialHost shows the ad as soon as it is received; the wait ends at the dismiss
		// that follows the Close tap.
		play(() -> m_HostEvents.contains("interstitial onDismissScreen"), 30000);
		adapter.destroy();

		// The reports reach the server with the next flush.
		play(() -> server.reports().size() > 0, 30000);
		// Pausing the demo also calls pauseTorrozaSDK.
		m_Demo.pause().stop().destroy();
		server.stop();
	}

	private static TorrozaServerParameters parameters(String position) throws Exception {
		TorrozaServerParameters parameters = new TorrozaServerParameters();
		// load fills the field whose @Parameter name matches the map key.
		parameters.load(Collections.singletonMap("position", position));
		return parameters;
	}

	/**
	 * Runs the device until done: the main looper, and each full-screen activity the SDK starts,
	 * which covers the app until the user taps its Close button.
	 */
	private void play(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		// The deadline is fixed once; a condition that is already true returns without running the
		// looper.
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			assertTrue("the example did not get there in time", System.currentTimeMillis() < end);
			// Runs the main-looper work posted so far, such as the SDK's runOnUiThread callbacks.
			shadowOf(Looper.getMainLooper()).idle();
			// Each round takes one started intent off the queue; an intent for any other activity
			// is dropped.
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null && TorrozaActivity.class.getName().equals(started.getComponent().getClassName()))
				showFullScreen(started);
			// Gives background threads time between rounds; at 20 ms each, a 30000 ms timeout
			// allows at most about 1500 rounds.
			Thread.sleep(20);
		}
	}

	private void showFullScreen(Intent intent) {
		// The app is paused first, as on a device when another activity covers it.
		m_Demo.pause();
		// The started intent carries the position or ad ID that TorrozaActivity.onCreate reads.
		ActivityController<TorrozaActivity> fullScreen = Robolectric.buildActivity(TorrozaActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("[device] full-screen ad up; the user taps Close");
		fullScreen.get().findViewById(R.id.close_button_layout_id).performClick();
		// Delivers the dismiss message posted by TorrozaActivity.dismiss, so the listeners hear of
		// it before play checks again.
		shadowOf(Looper.getMainLooper()).idle();
		// finish() only marks the activity as finishing; the controller runs the rest of its
		// lifecycle.
		fullScreen.pause().stop().destroy();
		m_Demo.resume();
	}

	private void host(String event) {
		m_HostEvents.add(event);
		System.out.println("[host] " + event);
	}

	/** The Google host's banner side: it shows the adapter's view once received. */
	private class BannerHost implements MediationBannerListener {
		private final TorrozaAdapter m_Adapter;

		BannerHost(TorrozaAdapter adapter) {
			m_Adapter = adapter;
		}

		/**
		 * The view goes into the demo's vertical layout, below the app's own banner.
		 */
		public void onReceivedAd(MediationBannerAdapter<?, ?> a) {
			host("banner onReceivedAd");
			m_Demo.get().getLayout().addView(m_Adapter.getBannerView());
		}
		public void onFailedToReceiveAd(MediationBannerAdapter<?, ?> a, AdRequest.ErrorCode code) { host("banner onFailedToReceiveAd " + code); }
		public void onPresentScreen(MediationBannerAdapter<?, ?> a) { host("banner onPresentScreen"); }
		public void onDismissScreen(MediationBannerAdapter<?, ?> a) { host("banner onDismissScreen"); }
		public void onLeaveApplication(MediationBannerAdapter<?, ?> a) { host("banner onLeaveApplication"); }
		public void onClick(MediationBannerAdapter<?, ?> a) { host("banner onClick"); }
	}

	/** The Google host's interstitial side: it shows the ad once received. */
	private class InterstitialHost implements MediationInterstitialListener {
		private final TorrozaAdapter m_Adapter;

		InterstitialHost(TorrozaAdapter adapter) {
			m_Adapter = adapter;
		}

		public void onReceivedAd(MediationInterstitialAdapter<?, ?> a) {
			host("interstitial onReceivedAd");
			// Starts a TorrozaActivity, which play then shows and closes.
			m_Adapter.showInterstitial();
		}
		public void onFailedToReceiveAd(MediationInterstitialAdapter<?, ?> a, AdRequest.ErrorCode code) { host("interstitial onFailedToReceiveAd " + code); }
		public void onPresentScreen(MediationInterstitialAdapter<?, ?> a) { host("interstitial onPresentScreen"); }
		public void onDismissScreen(MediationInterstitialAdapter<?, ?> a) { host("interstitial onDismissScreen"); }
		public void onLeaveApplication(MediationInterstitialAdapter<?, ?> a) { host("interstitial onLeaveApplication"); }
	}
}
