/*
 * Checks the report timer from rules that flush every 300 ms with a batch of 100. A record added
 * once the rules are in is flushed, a record added while paused stays unsent for 1.5 s, and
 * resuming sends it alone in the second report.
 */
package com.torroza.android.reports2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torroza.android.TestSupport;
import com.torroza.android.TorrozaAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.MediationServer;

/** The rules flush every 300 ms with a batch of 100. */
@RunWith(RobolectricTestRunner.class)
public class ReportPauseTest {

	@Test
	public void firstFlushFollowsTheRulesPauseStopsTheTimerAndResumeRestartsIt() throws Exception {
		MediationServer server = ReportsKit.startApp("reports-pause");
		// the first flush follows the rules as soon as they are in
		ReportsKit.interstitial("a");
		// One record cannot fill the batch of 100, so this flush comes from the timer.
		assertTrue(TestSupport.waitFor(() -> server.reports().size() == 1, 10000));

		TorrozaAdManager.pauseTorrozaSDK();
		ReportsKit.interstitial("b");
		Thread.sleep(1500);
		// 1.5 s is five timer periods, so no upload means the timer is stopped.
		assertEquals(1, server.requests("/adReports").size());

		TorrozaAdManager.resumeTorrozaSDK();
		assertTrue(TestSupport.waitFor(() -> server.reports().size() == 2, 10000));
		// Only b is sent, so a was not kept after the first upload.
		assertEquals(Arrays.asList("b"), ReportsKit.values(server.reports().get(1), "reqs", "a"));
		server.stop();
	}
}
