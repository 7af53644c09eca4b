package com.torroza.android.sdks;

import static com.torroza.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.os.Looper;

import com.torroza.android.TestSupport;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaInterstitial;
import com.torroza.android.TorrozaInterstitialListener;
import com.torroza.android.rules.RuleMgr;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubs.AdNetworks;
import stubs.MediationServer;

/**
 * Interstitials through the networks' SDKs (rules standins-int.json): each position's last tag is
 * the one its network serves; before it stand tags of an absent network (MOPUB), of a network that
 * refuses the ad unit, or of AdMob, which never loads here.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkInterstitialTest {

	private static MediationServer s_Server;
	private Activity m_Activity;
	/**
	 * Filled by the listener that showAndDismiss installs; each test instance has its own list.
	 */
	private final List<String> m_Events = new ArrayList<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		s_Server = TestSupport.startServer();
		AdNetworks.serve(AdNetworks.INMOBI, "im-app", "InMobi ad");
		AdNetworks.serve(AdNetworks.GREYSTRIPE, "gs-app", "Greystripe ad");
		AdNetworks.serve(AdNetworks.ADCOLONY, "ac-zone", "AdColony ad");
		AdNetworks.serve(AdNetworks.CHARTBOOST, "cb-app", "Chartboost ad");
	}

	@AfterClass
	public static void stopServer() {
		s_Server.stop();
	}

	/** The app starts, and resumes the SDK in its onResume: reports then go every second. */
	@Before
	public void launch() throws Exception {
		m_Activity = TestSupport.launchApp("standins-int", s_Server.getUrl());
		TorrozaAdManager.init(m_Activity);
		assertTrue(waitFor(() -> RuleMgr.getPosition("im") != null, 10000));
		TorrozaAdManager.resumeTorrozaSDK();
	}

	@Test
	public void inMobiServesAfterAnAbsentNetworkAndARefusedAdUnit() throws Exception {
		showAndDismiss("im", "InMobi ad", "im3");
		// im2, the tag just before the serving im3, reports -1.
		assertEquals(-1, TestSupport.reported(s_Server, "reqs", "im", "im2").getInt("status"));
	}

	@Test
	public void greystripeServesAfterARefusedAdUnit() throws Exception {
		showAndDismiss("gs", "Greystripe ad", "gs2");
	}

	@Test
	public void adColonyServesItsZone() throws Exception {
		showAndDismiss("ac", "AdColony ad", "ac1");
	}

	@Test
	public void chartboostServesAfterARefusedAppAndReportsATap() throws Exception {
		showAndDismiss("cb", "Chartboost ad", "cb2");
		// The ad click that showAndDismiss performs is reported for cb2.
		assertTrue(waitFor(() -> TestSupport.reported(s_Server, "clicks", "cb", "cb2") != null, 10000));
	}

	@Test
	public void adMobTimesOutAndTheNextTagServes() throws Exception {
		showAndDismiss("gg", "Greystripe ad", "gg2");
		// gg1 reports -2, and the next tag, gg2, serves the Greystripe ad.
		assertEquals(-2, TestSupport.reported(s_Server, "reqs", "gg", "gg1").getInt("status"));
	}

	@Test
	public void anAdThatComesAfterItsTimeoutGivesWayToTheNextTag() throws Exception {
		// The map from the previous request, kept so that a new one can be noticed by identity.
		Map<String, String> last = AdNetworks.lastTargeting(AdNetworks.INMOBI);
		// No listener is given; the outcome is read from the server's reports alone.
		new TorrozaInterstitial("late", m_Activity, null);
		// InMobi's answer waits on the main looper until the 7.5 s timeout is there too
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		while (AdNetworks.lastTargeting(AdNetworks.INMOBI) == last && System.currentTimeMillis() < end) {
			if (!looper.isIdle())
				looper.runOneTask();
			Thread.sleep(5);
		}
		// Eight more seconds pass before the reports are read: late1 reports -2, and late2, the
		// next tag, serves with 1.
		Thread.sleep(8000);
		assertTrue(waitFor(() -> TestSupport.reported(s_Server, "reqs", "late", "late2") != null, 20000));
		assertEquals(1, TestSupport.reported(s_Server, "reqs", "late", "late2").getInt("status"));
		assertEquals(-2, TestSupport.reported(s_Server, "reqs", "late", "late1").getInt("status"));
	}

	@Test
	public void inMobiRequestCarriesTheAppsTargeting() throws Exception {
		// Each setter fills one targeting value the InMobi request is expected to carry.
		TorrozaAdManager.setAge(30);
		TorrozaAdManager.setBirthday(1990, 4, 5);
		TorrozaAdManager.setGender(TorrozaAdManager.Gender.Female);
		TorrozaAdManager.setEthnicity(TorrozaAdManager.Ethnicity.African_American);
		TorrozaAdManager.setHouseholdIncome(50000);
		TorrozaAdManager.setKeywords("cars,travel");
		TorrozaAdManager.setCity("Lyon");
		TorrozaAdManager.setCountryCode("FRA");
		TorrozaAdManager.setRequestPostalCode("69001");
		TorrozaAdManager.setRequestAreaCode("04");
		TorrozaAdManager.addCustomAttribute("club", "ol");
		Location location = new Location("gps");
		location.setLatitude(45.75);
		location.setLongitude(4.85);
		TorrozaAdManager.setLocationAwareness(() -> location);

		new TorrozaInterstitial("im", m_Activity, null);
		// Waiting for "club" makes sure the map comes from this request, which has the custom
		// attribute, and not from an older one.
		assertTrue(waitFor(() -> AdNetworks.lastTargeting(AdNetworks.INMOBI) != null
				&& AdNetworks.lastTargeting(AdNetworks.INMOBI).containsKey("club"), 20000));
		// The TreeMap fixes the key order of the string. The birthday arrives as 1990-04-05, the
		// ethnicity as Eth_Black and the location as latitude,longitude, and state is empty
		// because it was never set.
		assertEquals("{age=30, areaCode=04, city=Lyon, club=ol, country=FRA, dateOfBirth=1990-04-05, ethnicity=Eth_Black,"
				+ " gender=FEMALE, income=50000, interests=cars,travel, location=45.75,4.85, postalCode=69001, state=}",
				new TreeMap<String, String>(AdNetworks.lastTargeting(AdNetworks.INMOBI)).toString());
	}

	/** Fetches the position's ad, shows it, checks it is the network's, closes it. */
	private void showAndDismiss(String position, String adText, String tag) throws Exception {
		TorrozaInterstitial interstitial = new TorrozaInterstitial(position, m_Activity, new TorrozaInterstitialListener() {
			public void onInterstitialReceived(TorrozaInterstitial inter) {
				m_Events.add("received");
			}

			public void onInterstitialFailedToReceive(TorrozaInterstitial inter) {
				m_Events.add("failed");
			}

			public void onInterstitialDisplay(TorrozaInterstitial inter) {
				m_Events.add("display");
			}

			public void onInterstitialDismiss(TorrozaInterstitial inter) {
				m_Events.add("dismiss");
			}
		});
		assertTrue(waitFor(() -> !m_Events.isEmpty(), 20000));
		assertEquals("received", m_Events.get(0));

		interstitial.display();
		// display() shows the network's ad in a dialog, whose decor view is searched for the ad
		// text.
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(SdkKit.find(dialog.getWindow().getDecorView(), adText));
		assertTrue(waitFor(() -> TestSupport.reported(s_Server, "displays", position, tag) != null, 10000));
		// The ad is clicked before the dialog is closed, so that a click report can follow.
		SdkKit.find(dialog.getWindow().getDecorView(), adText).performClick();

		// The dialog's Close view reaches the listener as dismiss, leaving exactly three events.
		SdkKit.find(dialog.getWindow().getDecorView(), "Close").performClick();
		assertTrue(waitFor(() -> m_Events.contains("dismiss"), 5000));
		assertEquals("[received, display, dismiss]", m_Events.toString());
	}
}
