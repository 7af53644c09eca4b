package com.torroza.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.torroza.android.internal.TorrozaContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.MediationServer;

/**
 * Plays what an app and the device do around the SDK: installs the app with its manifest
 * meta-data and normal permissions, launches an Activity, and runs the main looper.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** The stand-in server over src/test/resources/server, on a free port. */
	public static MediationServer startServer() throws IOException {
		MediationServer server = new MediationServer(new File("src/test/resources/server"), 0);
		server.setQuiet(true);
		return server;
	}

	/**
	 * Installs the app with TORROZA_DCN / TORROZA_MEDIATION_URL meta-data (each left out when
	 * null), logging on, INTERNET and ACCESS_NETWORK_STATE granted; returns its launched Activity.
	 */
	public static Activity launchApp(String dcn, String mediationUrl) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		Bundle meta = new Bundle();
		if (dcn != null)
			meta.putString("TORROZA_DCN", dcn);
		if (mediationUrl != null)
			meta.putString("TORROZA_MEDIATION_URL", mediationUrl);
		meta.putBoolean("TORROZA_LOGGING", true);
		meta.putInt("com.google.android.gms.version", 8487000);
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.applicationInfo.metaData = meta;
		// One app per process, as on a device: Robolectric makes a new one per test, the SDK keeps
		// the one it started with.
		if (TorrozaContext.s_Context != null)
			TorrozaContext.s_Context = app;
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Runs the main looper until the condition holds; false when timeoutMs passes first. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return true;
	}

	/** Plays the end of the page load, as a device's WebView reports it (Robolectric loads nothing). */
	public static void finishPage(WebView webView) {
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
	}

	/**
	 * The record of the tag (in the zone, unless null) under kind ("reqs", "displays", "clicks")
	 * that the server took, or null.
	 */
	public static JSONObject reported(MediationServer server, String kind, String zone, String tag) {
		try {
			for (String report : server.reports()) {
				JSONArray records = new JSONObject(report).getJSONArray(kind);
				for (int i = 0; i < records.length(); i++) {
					JSONObject record = records.getJSONObject(i);
					if ((zone == null || zone.equals(record.optString("zone"))) && tag.equals(record.optString("tag")))
						return record;
				}
			}
			return null;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
