/*
 * Checks that an app whose manifest lacks the TRUSTe keys does not hold back its rules request and
 * starts no service. Neither the rules request nor the report request may carry a d(tpid)
 * parameter. The stub mediation server records each request by path, so the test polls it with
 * waitFor and reads the first request's params.
 */
package com.torroza.android.sdks;

import static com.torroza.android.TestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.torroza.android.TestSupport;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaInterstitial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MediationServer;

/** An app without the TRUSTe keys, the TRUSTe SDK still bundled (rules standins-notruste.json). */
@RunWith(RobolectricTestRunner.class)
public class TrusteAbsentTest {

	@Test
	public void requestsGoWithoutTpidAtOnce() throws Exception {
		MediationServer server = TestSupport.startServer();
		Activity activity = TestSupport.launchApp("standins-notruste", server.getUrl());
		TorrozaAdManager.init(activity);

		// sooner than the 5 s a TPID request would wait
		assertTrue(waitFor(() -> !server.requests("/adRules").isEmpty(), 3000));
		assertFalse(server.requests("/adRules").get(0).params.containsKey("d(tpid)"));
		// A null here means init started no service at all, so no TPID service was asked for.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

		// The interstitial is only constructed, never shown; that alone must lead to an /adReports
		// request within 20 s.
		new TorrozaInterstitial("tp", activity, null);
		assertTrue(waitFor(() -> !server.requests("/adReports").isEmpty(), 20000));
		assertFalse(server.requests("/adReports").get(0).params.containsKey("d(tpid)"));
		server.stop();
	}
}
