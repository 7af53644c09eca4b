package com.torroza.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torroza.android.rules.RuleMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import stubs.MediationServer;

/** A restart with another DCN's rules cached and the server down until after the first fetch. */
@RunWith(RobolectricTestRunner.class)
public class RulesRetryTest {

	@Test
	public void otherDcnsCacheIsNotServedAndFailedFetchIsRetried() throws Exception {
		int port = CachedRulesTest.freePort();
		CachedRulesTest.restartWithCachedRules("other", port);
		assertTrue(TestSupport.waitFor(() -> ShadowLog.getLogsForTag(TorrozaAdManager.LOG).stream()
				.anyMatch(item -> item.msg.startsWith("RuleMgr: request failed")), 10000));
		assertNull(RuleMgr.getPosition("core-top"));
		// the app resumes while the failed fetch waits to retry, and need not wait behind it
		long start = System.currentTimeMillis();
		TorrozaAdManager.resumeTorrozaSDK();
		assertTrue(System.currentTimeMillis() - start < 2000);

		MediationServer server = new MediationServer(new File("src/test/resources/server"), port);
		try {
			assertTrue(TestSupport.waitFor(() -> RuleMgr.getPosition("core-top") != null, 15000));
		} finally {
			server.stop();
		}
	}
}
