package com.torroza.android.internal;

import android.app.Activity;
import android.text.TextUtils;

import com.torroza.android.reports2.AdService2;

/**
 * An ad whose markup loads mraid.js. It is shown by an MraidAdLayout.
 */
public class MraidAd extends Ad {

	private final boolean m_FullScreen;

	/**
	 * @param fullScreen true for an interstitial (the interstitial branch builds it so, the banner
	 *                   fetcher with false): the ad opens full screen, so it neither expands nor
	 *                   resizes, and closing it closes its TorrozaActivity.
	 */
	public MraidAd(TorrozaContext context, AdService2 service, boolean fullScreen) {
		super(context, service);
		m_FullScreen = fullScreen;
	}

	boolean isFullScreen() {
		return m_FullScreen;
	}

	@Override
	public int prepare(String html) {
		if (TextUtils.isEmpty(html))
			return -1;

		adHtml = html;
		return 1;
	}

	@Override
	public AdLayout getLayout(Activity activity) {
		// The layout is built once and reused on later calls.
		if (adLayout == null) {
			MraidAdLayout mraidAdLayout = new MraidAdLayout(this, activity);
			adLayout = mraidAdLayout.getLayout();
		}
		return adLayout;
	}
}
