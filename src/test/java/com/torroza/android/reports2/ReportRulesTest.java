package com.torroza.android.reports2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torroza.android.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.MediationServer;

/** The rules have a batch of 2 records and a 10 minute timer, so every flush here is a batch flush. */
@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {

	@Test
	public void batchFlushesEarlyAndFailedUploadsSendTheSameRecordsAgain() throws Exception {
		MediationServer server = ReportsKit.startApp("reports-rules");
		server.setReportStatus(500);

		ReportsKit.interstitial("a");
		assertTrue(TestSupport.waitFor(() -> server.requests("/adReports").size() == 1, 10000));
		assertEquals(Arrays.asList("a"), ReportsKit.values(posted(server, 0), "reqs", "a"));

		// the first flush failed, so its records go again with the next batch
		ReportsKit.interstitial("b");
		assertTrue(TestSupport.waitFor(() -> server.requests("/adReports").size() == 2, 10000));
		assertEquals(Arrays.asList("a", "b"), ReportsKit.values(posted(server, 1), "reqs", "a"));

		server.setReportStatus(200);
		ReportsKit.interstitial("c");
		assertTrue(TestSupport.waitFor(() -> server.reports().size() == 1, 10000));
		assertEquals(Arrays.asList("a", "b", "c"), ReportsKit.values(server.reports().get(0), "reqs", "a"));

		// once the server took them, the sent records are gone
		ReportsKit.interstitial("d");
		assertTrue(TestSupport.waitFor(() -> server.reports().size() == 2, 10000));
		assertEquals(Arrays.asList("d"), ReportsKit.values(server.reports().get(1), "reqs", "a"));
		server.stop();
	}

	private static String posted(MediationServer server, int i) {
		return server.requests("/adReports").get(i).params.get("data");
	}
}
