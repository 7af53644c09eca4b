package com.torroza.android.rich;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torroza.android.TorrozaInterstitial;
import com.torroza.android.TorrozaInterstitialListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** What the rich media tests share: the app's listener, playing the OS and the page. */
final class RichKit {

	private RichKit() {
	}

	/** Records the interstitial events in order. */
	static class Events implements TorrozaInterstitialListener {
		final List<String> list = new ArrayList<String>();

		public void onInterstitialReceived(TorrozaInterstitial inter) { list.add("received"); }
		public void onInterstitialFailedToReceive(TorrozaInterstitial inter) { list.add("failed"); }
		public void onInterstitialDisplay(TorrozaInterstitial inter) { list.add("display"); }
		public void onInterstitialDismiss(TorrozaInterstitial inter) { list.add("dismiss"); }

		@Override
		public String toString() {
			return list.toString();
		}
	}

	/** The activity the SDK started last, as the OS starts it; asserts its class. */
	static <T extends Activity> ActivityController<T> start(Class<T> cls) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** The intent the SDK started last, or null. */
	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static View child(View view, int index) {
		return ((ViewGroup) view).getChildAt(index);
	}

	static boolean navigate(WebView webView, String url) {
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	static String lastScript(WebView webView) {
		return shadowOf(webView).getLastEvaluatedJavascript();
	}

	/** The user lifts a finger off the view. */
	static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}
}
