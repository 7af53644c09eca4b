package com.torroza.android;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torroza.android.internal.Ad;

import java.lang.reflect.Field;

import stubs.MediationServer;

/** What the banner tests share: a counting listener, the ad page a view was given, the ad requests. */
final class BannerKit {

	private BannerKit() {
	}

	static class Listener implements TorrozaAdViewListener {
		int received, failed;

		public void onReceiveAd(TorrozaAdView adView) { received++; }
		public void onFailedToReceiveAd(TorrozaAdView adView) { failed++; }
		public void onPresentScreen(TorrozaAdView adView) {}
		public void onDismissScreen(TorrozaAdView adView) {}
		public void onHide(TorrozaAdView adView) {}
		public void onResize(TorrozaAdView adView, int width, int height) {}
		public void onResizeClosed(TorrozaAdView adView) {}
	}

	static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The WebView of the HTML ad last handed to the view, or null; a WebView loads nothing here. */
	static WebView webView(TorrozaAdView view, Activity activity) {
		Ad ad = (Ad) field(view, "m_NextAd");
		return ad == null ? null : (WebView) ((ViewGroup) ad.getLayout(activity).getView()).getChildAt(0);
	}

	/** How many ad requests the server took for the path with that query. */
	static int requests(MediationServer server, String path, String query) {
		int n = 0;
		for (MediationServer.Request request : server.requests(path)) {
			if (query == null || query.equals(request.query))
				n++;
		}
		return n;
	}
}
