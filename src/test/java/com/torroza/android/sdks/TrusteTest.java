package com.torroza.android.sdks;

import static com.torroza.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.torroza.android.TestSupport;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaInterstitial;
import com.torroza.android.internal.TRUSTeManager;
import com.truste.mobile.sdk.TPIDService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MediationServer;

/** An app with the TRUSTe keys in its manifest and the TRUSTe SDK bundled (rules standins-truste.json). */
@RunWith(RobolectricTestRunner.class)
public class TrusteTest {

	@Test
	public void everyWaitingListenerAndTheRulesAndReportRequestsGetTheTpid() throws Exception {
		MediationServer server = TestSupport.startServer();
		Activity activity = TestSupport.launchApp("standins-truste", server.getUrl());
		Application app = RuntimeEnvironment.getApplication();
		Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		meta.putString("TRUSTE_APP_ID", "app-7");
		meta.putString("TRUSTE_ACCESS_TOKEN", "access-7");
		meta.putString("TRUSTE_REFRESH_TOKEN", "refresh-7");
		TorrozaAdManager.init(activity);

		// the rules request waits for the TPID service, which the test starts as the OS would
		assertTrue(waitFor(() -> shadowOf(app).peekNextStartedService() != null, 10000));
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(TPIDService.class.getName(), intent.getComponent().getClassName());
		assertTrue(server.requests("/adRules").isEmpty());
		// a second listener waits for the same answer and, like the rules' one, leaves in its callback
		TRUSTeManager truste = TRUSTeManager.getInstance(activity);
		String[] heard = new String[1];
		truste.addListener(new TRUSTeManager.Listener() {
			public void onReceiveTPID(String tpid) { heard[0] = tpid; truste.removeListener(this); }
			public void onFailedToReceiveTPID() { truste.removeListener(this); }
		});
		Robolectric.buildService(TPIDService.class, intent).create().startCommand(0, 1);
		assertTrue(waitFor(() -> !server.requests("/adRules").isEmpty(), 4000));
		String tpid = server.requests("/adRules").get(0).params.get("d(tpid)");
		assertNotNull(tpid);
		assertEquals(tpid, heard[0]);

		// a refused InMobi request is reported, with the same TPID
		new TorrozaInterstitial("tp", activity, null);
		assertTrue(waitFor(() -> !server.requests("/adReports").isEmpty(), 20000));
		assertEquals(tpid, server.requests("/adReports").get(0).params.get("d(tpid)"));
		server.stop();
	}
}
