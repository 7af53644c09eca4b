package com.torroza.android.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torroza.android.TorrozaAdManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * What the rich media views (MRAIDView, OrmmaView) share: a transparent WebView without scroll
 * bars or cache that runs the ad's JavaScript, tells whether the user just tapped it, pushes
 * script into its page and reads its bridge script from the resources beside its class.
 */
public abstract class AdWebView extends WebView {

	/**
	 * A navigation within this many milliseconds of the user lifting a finger counts as a tap.
	 */
	private static final long TAP_WINDOW = 2000;

	private long m_LastTap = -1;

	@SuppressLint("SetJavaScriptEnabled")
	protected AdWebView(Context context) {
		super(context);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setBackgroundColor(Color.TRANSPARENT);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// A WebView shows alert, confirm and prompt only through a WebChromeClient.
		if (TorrozaAdManager.areJavascriptPromptsAndAlertsAllowed())
			setWebChromeClient(new WebChromeClient());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP)
			m_LastTap = SystemClock.uptimeMillis();
		return super.onTouchEvent(event);
	}

	/**
	 * @return true when the user lifted a finger from the ad just before
	 */
	protected boolean tapped() {
		return m_LastTap >= 0 && SystemClock.uptimeMillis() - m_LastTap < TAP_WINDOW;
	}

	protected void inject(String js) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			evaluateJavascript(js, null);
		else
			loadUrl("javascript:" + js);
	}

	/**
	 * @return the whole resource of that name beside the class
	 */
	protected static byte[] readResource(Class<?> owner, String name) throws IOException {
		InputStream in = owner.getResourceAsStream(name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
