package com.torroza.android.internal;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the first line of a remote version file and logs a notice when it differs from the
 * built-in version. It blocks on network I/O for up to 2 s connect plus 2 s read, and every
 * failure is silently ignored.
 */
public class VersionChecker {
	public static void check() {
		HttpURLConnection urlConnection = null;
		InputStream responseInputStream = null;
		BufferedReader responseBufferedReader = null;
		
		try {
			URL url = new URL("http://files.adsdk.example/SDK/android/latest");
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(2000);
			urlConnection.setReadTimeout(2000);

			int status = urlConnection.getResponseCode();
			// Only 200 and 201 responses are read.
			if ((status == HttpURLConnection.HTTP_OK) || (status == HttpURLConnection.HTTP_CREATED)) {
				responseInputStream = urlConnection.getInputStream();
				responseBufferedReader = new BufferedReader(new InputStreamReader(responseInputStream), 
						4096);
				String version = responseBufferedReader.readLine();
				String TorrozaCurrentVersion = "5.5(181)";
				
				// The comparison ignores case, and any difference, older or newer, is logged.
				if ((version != null) && (TorrozaCurrentVersion != null) && (!version.equalsIgnoreCase(TorrozaCurrentVersion))) {
						Log.i("Torroza", "Torroza SDK Version is not current. Please email our Publisher services " +
								"publisher-services@adsdk.example for latest SDK. Latest version:"+version
								+". Your SDK version: "+TorrozaCurrentVersion);
				}
			}
		} catch (Exception ex)  {
		} finally {
			try { if (responseBufferedReader != null) responseBufferedReader.close(); } catch (Exception ex) {}
			if (urlConnection != null) urlConnection.disconnect();
		}
	}
}
