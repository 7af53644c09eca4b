/*
 * Fetches the latest version string over HTTP and logs a notice when it differs from this build's
 * version and build number. For a 200 or 201 response the first line is compared, ignoring case,
 * with "version(build)". Other statuses, a missing line and any exception end silently, and the
 * finally block closes the reader and disconnects.
 */
package com.torroza.android.internal;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionChecker {
	public static void check() {
		HttpURLConnection urlConnection = null;
		BufferedReader responseBufferedReader = null;
		
		try {
			URL url = new URL("http://files.adsdk.example/SDK/android/latest");
			urlConnection = (HttpURLConnection) url.openConnection();
			// Two-second connect and read limits bound how long this blocking call can take.
			urlConnection.setConnectTimeout(2000);
			urlConnection.setReadTimeout(2000);

			int status = urlConnection.getResponseCode();
			if ((status == HttpURLConnection.HTTP_OK) || (status == HttpURLConnection.HTTP_CREATED)) {
				responseBufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 
						4096);
				String version = responseBufferedReader.readLine();
				String currentVersion = Constants.ADMAX_SDK_VERSION + "(" + Constants.ADMAX_SDK_BUILDNUMBER + ")";
				
				if ((version != null) && (!version.equalsIgnoreCase(currentVersion))) {
						Log.i("Torroza", "Torroza SDK Version is not current. Please email our Publisher services " +
								"publisher-services@adsdk.example for latest SDK. Latest version:"+version
								+". Your SDK version: "+currentVersion);
				}
			}
		} catch (Exception ex)  {
		} finally {
			try { if (responseBufferedReader != null) responseBufferedReader.close(); } catch (Exception ex) {}
			if (urlConnection != null) urlConnection.disconnect();
		}
	}
}
