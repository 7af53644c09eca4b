/*
 * One case starts the SDK with the DCN "core" on a fresh server and follows the rules from the
 * POST to /adRules, through the JSON cached in SharedPreferences, into RuleMgr's positions,
 * settings and task lists. The other case calls a provider's getAd with a null task and with a
 * bare Task, and passes if neither call throws.
 */
package com.torroza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.torroza.android.rules.AdMaxPosition;
import com.torroza.android.rules.RuleMgr;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.interstitial.ChartboostInterstitialProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.MediationServer;

/** The delivery rules as the first start of a process fetches them. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryRulesTest {

	@Test
	public void rulesAreFetchedParsedCachedAndGiveOneTaskPerTag() throws Exception {
		MediationServer server = TestSupport.startServer();
		Activity activity = TestSupport.launchApp(CoreSdkTest.DCN, server.getUrl());
		TorrozaAdManager.init(activity);
		SharedPreferences cache = activity.getSharedPreferences("com.torroza.AdMaxRule", Context.MODE_PRIVATE);
		// The cache key appears once a fetched rule set has been stored, which marks the fetch as
		// done.
		assertTrue(TestSupport.waitFor(() -> cache.contains("com.torroza.JsonRule"), 10000));

		// Index 0 is safe because this server is new to this case.
		MediationServer.Request request = server.requests("/adRules").get(0);
		assertEquals("POST", request.method);
		assertEquals(CoreSdkTest.DCN, request.params.get("dcn"));
		// The stored rules hold the URL of the server that served them, so the cache reflects this
		// fetch.
		assertTrue(cache.getString("com.torroza.JsonRule", "").contains(server.getUrl() + "/ads/core.html"));

		AdMaxPosition position = RuleMgr.getPosition("core-top");
		assertEquals("TORROZA", position.adTags[0].networkId);
		assertEquals("101", position.adTags[0].tagId);
		// The ^{LAT,0} macro is still unexpanded in the parsed rule.
		assertTrue(position.adTags[0].adRequestUrl.startsWith(server.getUrl() + "/ads/core.html?lat=^{LAT,0}"));
		assertEquals("s2", position.adTags[1].siteId);
		assertTrue(position.adTags[1].useSDK);
		assertEquals("", position.adTags[0].adPostParams); // the fetchers read its length
		assertEquals(3, RuleMgr.batchSize());
		assertEquals(60000, RuleMgr.reportFrequency());
		// The 500 ms lifetime that keeps CoreSdkTest's rules requests coming.
		assertEquals(500, RuleMgr.getTimeToLive());
		assertEquals(2, RuleMgr.getMaxSessionDepth());
		// A position with no tags gives null, as an unknown name does.
		assertNull(RuleMgr.getPosition("core-empty"));
		assertNull(RuleMgr.getPosition("nowhere"));

		List<Task> tasks = RuleMgr.getTaskListByPosition("core-top");
		assertEquals(2, tasks.size());
		// Tasks follow the tag order, and each carries the very AdTag object of its position.
		assertSame(position.adTags[1], tasks.get(1).adTag);
		assertEquals("core-top", tasks.get(1).positionName);
		assertNull(RuleMgr.getTaskListByPosition("core-empty"));
		server.stop();
	}

	/** A provider whose request has no task, or no fetcher behind it yet, tells nobody. */
	@Test
	public void providerResultWithoutTaskOrHandlerGoesNowhere() {
		ChartboostInterstitialProvider provider = new ChartboostInterstitialProvider();
		provider.getAd(null, null);
		provider.getAd(null, new Task());
	}
}
