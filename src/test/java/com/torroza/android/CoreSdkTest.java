/*
 * Tests of SDK start-up through TorrozaAdManager, run against one MediationServer that the class
 * starts once and stops once. Each case launches the app with TestSupport.launchApp. start() then
 * pauses the SDK, clears the static TorrozaContext and TorrozaLog fields, calls init and resumes.
 * The server's /adRules log keeps growing across cases as the rules timer refetches, so
 * rulesRequest(n) polls until more than n requests exist and returns the one at index n. Cases
 * pass the current count to wait for the next request, or the count plus one to skip a request
 * that may already be under way.
 */
package com.torroza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.webkit.WebView;

import com.torroza.android.internal.HttpUtils;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.internal.TorrozaLog;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import stubs.MediationServer;

/**
 * The SDK as an app starts it: settings from the manifest, rules fetched from the server, the
 * targeting and cookies sent with them. The rules' 500 ms time to live keeps them coming.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreSdkTest {

	/**
	 * Also used by DeliveryRulesTest; loggedVersion expects this value in the start-up log line.
	 */
	static final String DCN = "core";
	/**
	 * Shared by every case, so request counts are read as offsets from the current size, never as
	 * absolute numbers.
	 */
	private static MediationServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Forgets that the SDK was started, as a new process would; the DCN and URL stay. */
	private static void newProcess() {
		// With this null, launchApp leaves s_Context alone instead of swapping in the new
		// Application, so init sets it afresh.
		TorrozaContext.s_Context = null;
		// Cleared so initReadsManifestStartsRulesAndReadsUserAgent can wait for the user agent to
		// be read again.
		TorrozaContext.s_UserAgent = null;
		// Clears the logging switch an earlier case left, so the manifest's TORROZA_LOGGING
		// decides again at init.
		TorrozaLog.s_LogOff = null;
	}

	/** Starts the SDK afresh; the rules timer of an earlier case waits meanwhile. */
	private static void start(Activity activity) {
		// Pausing first keeps the rules timer of an earlier case from firing while the static
		// state is half reset.
		TorrozaAdManager.pauseTorrozaSDK();
		newProcess();
		try {
			TorrozaAdManager.init(activity);
		} finally {
			// In finally so that a throwing init still leaves the timer running for later cases.
			TorrozaAdManager.resumeTorrozaSDK();
		}
	}

	/** The rules request that follows the first {@code count} ones. */
	private static MediationServer.Request rulesRequest(int count) throws Exception {
		// Runs the main looper for up to 10 s; a size above count means index count exists.
		assertTrue(TestSupport.waitFor(() -> server.requests("/adRules").size() > count, 10000));
		return server.requests("/adRules").get(count);
	}

	private static int rulesRequests() {
		return server.requests("/adRules").size();
	}

	@Test
	public void initReadsManifestStartsRulesAndReadsUserAgent() throws Exception {
		Activity activity = TestSupport.launchApp(DCN, server.getUrl());
		start(activity);

		// Waits for the first rules request sent after this point and checks that it carries the
		// manifest DCN.
		assertEquals(DCN, rulesRequest(rulesRequests()).params.get("dcn"));
		// The user agent arrives asynchronously, so it is polled; the default WebView string is
		// the expected value.
		assertTrue(TestSupport.waitFor(() -> TorrozaContext.s_UserAgent != null, 5000));
		assertEquals(new WebView(activity).getSettings().getUserAgentString(), TorrozaContext.s_UserAgent);
		assertTrue(TorrozaAdManager.isLogging());
		assertTrue(loggedVersion());
	}

	@Test
	public void initRefusesWithoutDcnOrInternet() {
		TorrozaAdManager.pauseTorrozaSDK(); // no rules request goes without the DCN
		try {
			// Clears the DCN kept from earlier cases, so only the manifest counts, and
			// launchApp(null, …) leaves it out.
			TorrozaAdManager.setDCN(null);
			Activity activity = TestSupport.launchApp(null, server.getUrl());
			newProcess();
			IllegalStateException e = assertThrows(IllegalStateException.class, () -> TorrozaAdManager.init(activity));
			assertTrue(e.getMessage(), e.getMessage().contains("TORROZA_DCN is not set"));

			newProcess();
			TorrozaAdManager.setDCN(DCN);
			// launchApp granted INTERNET; revoking it after the DCN is set reaches init's
			// permission check.
			shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.INTERNET);
			e = assertThrows(IllegalStateException.class, () -> TorrozaAdManager.init(activity));
			assertTrue(e.getMessage(), e.getMessage().contains("No INTERNET permission"));
		} finally {
			// Restores the DCN so the rules requests of later cases carry "core".
			TorrozaAdManager.setDCN(DCN);
			TorrozaAdManager.resumeTorrozaSDK();
		}
	}

	@Test
	public void loggingFollowsManifestThenSetter() {
		Activity activity = TestSupport.launchApp(DCN, server.getUrl());
		// Overrides launchApp's TORROZA_LOGGING true before start reads the meta-data.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData.putBoolean("TORROZA_LOGGING", false);
		start(activity);
		assertFalse(TorrozaAdManager.isLogging());
		assertFalse(loggedVersion());

		// The version line is found right after the setter, so turning logging on writes it.
		TorrozaAdManager.setLogging(true);
		assertTrue(TorrozaAdManager.isLogging());
		assertTrue(loggedVersion());
	}

	private static boolean loggedVersion() {
		// "5.5 (181)" matches the sdkv value that targetingReachesTheServerUrlEncoded expects.
		return ShadowLog.getLogsForTag(TorrozaAdManager.LOG).stream()
				.anyMatch(item -> item.msg.startsWith("TorrozaSDK 5.5 (181), DCN core"));
	}

	@Test
	public void pauseStopsRulesFetchesAndResumeRestartsThem() throws Exception {
		start(TestSupport.launchApp(DCN, server.getUrl()));
		rulesRequest(rulesRequests());

		TorrozaAdManager.pauseTorrozaSDK();
		int count = rulesRequests();
		// 3 s spans six of the rules' 500 ms lifetimes, yet at most one more request may arrive.
		Thread.sleep(3000);
		assertTrue("only a fetch already under way may land", rulesRequests() <= count + 1);

		TorrozaAdManager.resumeTorrozaSDK();
		rulesRequest(rulesRequests());
	}

	@Test
	public void targetingReachesTheServerUrlEncoded() throws Exception {
		TorrozaAdManager.setApplicationName("Core App");
		TorrozaAdManager.setApplicationVersion("1.2");
		TorrozaAdManager.setCompanyName("Acme & Co");
		TorrozaAdManager.setCn("news");
		TorrozaAdManager.setAge(33);
		TorrozaAdManager.setBirthday(1990, 2, 3);
		TorrozaAdManager.setGender(TorrozaAdManager.Gender.Female);
		TorrozaAdManager.setEthnicity(TorrozaAdManager.Ethnicity.Asian);
		TorrozaAdManager.setMarital(TorrozaAdManager.MaritalStatus.Married);
		TorrozaAdManager.setHouseholdIncome(75000);
		TorrozaAdManager.setCity("São Paulo");
		TorrozaAdManager.setDesignatedMarketArea("501");
		TorrozaAdManager.setState("SP");
		// The server gets "BRAZ", so the country code is cut to four characters.
		TorrozaAdManager.setCountryCode("BRAZIL");
		TorrozaAdManager.setPostalCode("01000");
		// 250 copies of 'k'; the server gets this word alone as kw, so ",toolong" beyond it is
		// dropped.
		String word = new String(new char[250]).replace('\0', 'k');
		TorrozaAdManager.setKeywords(word + ",toolong");
		TorrozaAdManager.setRequestKeywords("shoes,red");
		TorrozaAdManager.setRequestPostalCode("10001");
		TorrozaAdManager.setRequestAreaCode("212");
		TorrozaAdManager.setHasKids(true);
		TorrozaAdManager.setIsCoppaEnabled(true);
		TorrozaAdManager.addCustomAttribute("team", "blue sky");
		Location location = new Location("test");
		location.setLatitude(37.5);
		location.setLongitude(-122.25);
		TorrozaAdManager.setLocationAwareness(() -> location);
		start(TestSupport.launchApp(DCN, server.getUrl()));

		// The count plus one skips a request already under way from an earlier timer, so the one
		// checked was built with all of the settings above.
		MediationServer.Request request = rulesRequest(rulesRequests() + 1);
		// Pairs of name and expected value; dob "19900203" shows the month goes through as given,
		// and the enums map to F, 1 and M.
		String[] expected = { "dcn", DCN, "sdkv", "5.5 (181)", "appname", "Core App", "appver", "1.2",
				"company", "Acme & Co", "cn", "news", "age", "33", "dob", "19900203", "gender", "F", "eth", "1",
				"marital", "M", "income", "75000", "city", "São Paulo", "dma", "501", "state", "SP",
				"country", "BRAZ", "zip", "01000", "kw", word, "reqkw", "shoes,red", "reqzip", "10001",
				"reqarea", "212", "kids", "1", "coppa", "1", "team", "blue sky", "lat", "37.5", "lng", "-122.25" };
		Map<String, String> params = request.params;
		for (int i = 0; i < expected.length; i += 2)
			assertEquals(expected[i], expected[i + 1], params.get(expected[i]));
		// Form encoding: a space becomes +, & becomes %26, and ã becomes its UTF-8 bytes %C3%A3;
		// the & on both sides show these are inner fields.
		assertTrue(request.body.contains("&company=Acme+%26+Co&") && request.body.contains("&city=S%C3%A3o+Paulo&"));
	}

	@Test
	public void cookiesComeBackAndSurviveRestart() throws Exception {
		start(TestSupport.launchApp(DCN, server.getUrl()));
		// This app has saved none yet: the next rules request goes without and gets one.
		HttpUtils.loadCookies();
		int count = rulesRequests();
		// Finds the first request sent without a cookie; the server's answer to it sets one.
		while (rulesRequest(count).cookie != null)
			count++;
		// The request after it must carry the cookie that the answer set.
		String cookie = rulesRequest(count + 1).cookie;
		assertNotNull(cookie);

		HttpUtils.loadCookies(); // a restart reads them back from the save area
		// After loadCookies, the next request sends the same cookie value.
		assertEquals(cookie, rulesRequest(rulesRequests() + 1).cookie);
	}
}
