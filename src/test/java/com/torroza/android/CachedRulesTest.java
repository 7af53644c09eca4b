/*
 * Simulates a restart with no server reachable. Rules are written into the SDK's shared
 * preferences as an earlier fetch would leave them, the static context is cleared, and the SDK is
 * initialised against a port nothing listens on. The tests check that the cached rules still yield
 * positions and that MacroSub fills location, network, session depth and request id into a tag
 * URL.
 */
package com.torroza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torroza.android.internal.SessionDepthManager;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.rules.RuleMgr;
import com.torroza.android.v2.provider.MacroSub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

/** A restart while the server is down, with the rules an earlier run cached. */
@RunWith(RobolectricTestRunner.class)
public class CachedRulesTest {

	/**
	 * Port 0 lets the system pick a free port; the socket closes on return, so nothing listens
	 * there.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Leaves core.json, under the given DCN, cached as a fetch does; starts with nothing at port. */
	static void restartWithCachedRules(String cachedDcn, int port) throws Exception {
		// The path is relative to the working directory the tests run in.
		String rules = new String(Files.readAllBytes(Paths.get("src/test/resources/server/rules/core.json")), "UTF-8");
		// Every quoted "core" in the rules becomes "cachedDcn", and a NextFetchTime of 0 is stored
		// with them.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.torroza.AdMaxRule", Context.MODE_PRIVATE).edit()
				.putString("com.torroza.JsonRule", rules.replace("\"core\"", "\"" + cachedDcn + "\""))
				.putLong("com.torroza.NextFetchTime", 0).commit();
		// Clears the static context before init, as on a fresh process.
		TorrozaContext.s_Context = null;
		TorrozaAdManager.init(TestSupport.launchApp(CoreSdkTest.DCN, "http://127.0.0.1:" + port));
	}

	@Test
	public void cachedRulesOfThisDcnServeWhileServerIsDown() throws Exception {
		restartWithCachedRules(CoreSdkTest.DCN, freePort());
		assertTrue(TestSupport.waitFor(() -> RuleMgr.getPosition("core-top") != null, 10000));
	}

	@Test
	public void macrosFillTheTagUrl() throws Exception {
		restartWithCachedRules(CoreSdkTest.DCN, freePort());
		assertTrue(TestSupport.waitFor(() -> RuleMgr.getPosition("core-top") != null, 10000));
		String url = RuleMgr.getPosition("core-top").adTags[0].adRequestUrl;
		Location location = new Location("test");
		location.setLatitude(1.5);
		location.setLongitude(-2.25);
		TorrozaAdManager.setLocationAwareness(() -> location);
		ConnectivityManager connectivity = (ConnectivityManager) TorrozaContext.s_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		HashMap<String, String> subs = new HashMap<String, String>();
		subs.put("RID", "r-1");
		SessionDepthManager.incrementSessionDepth();
		SessionDepthManager.incrementSessionDepth();
		// lat 1.5 and lng -2.25 come from the location, net=0 from the WiFi network, sd=2 from the
		// two increments and rid=r-1 from subs; x=keep and {{server}} pass through unchanged.
		assertEquals("{{server}}/ads/core.html?lat=1.5&lng=-2.25&net=0&sd=2&rid=r-1&x=keep", MacroSub.macroSub(url, subs));

		// past the rules' maximum depth, without a location or request id
		SessionDepthManager.incrementSessionDepth();
		// With the third increment past the maximum, sd becomes 0; without a location lat and lng
		// become 0, and with null subs the RID default none is used.
		TorrozaAdManager.setLocationAwareness(null);
		assertEquals("{{server}}/ads/core.html?lat=0&lng=0&net=0&sd=0&rid=none&x=keep", MacroSub.macroSub(url, null));
	}
}
