package com.torroza.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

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
}
