/*
 * Stand-in for the Chartboost adapter (com.torroza.middleman, the adapter an app bundles with the
 * Chartboost SDK; neither can be had here): the interstitial of one Chartboost app id.
 * cacheInterstitial asks the network (stubs.AdNetworks) for the app id's ad; showInterstitial puts
 * it up full screen. A tap is a click, the close button a close; either way it is dismissed.
 */
package com.torroza.middleman;

import android.content.Context;

import stubs.AdNetworks;

public class ChartboostAdapter {

	private final Context m_Context;
	private final String m_AppId;
	private final ChartboostListener m_Listener;
	private String m_AdText;

	public ChartboostAdapter(Context context, String appId, String appSignature, ChartboostListener listener) {
		m_Context = context;
		m_AppId = appId;
		m_Listener = listener;
	}

	public boolean hasInterstitial() {
		return m_AdText != null;
	}

	public void cacheInterstitial() {
		AdNetworks.request(AdNetworks.CHARTBOOST, m_AppId, null, adText -> {
			m_AdText = adText;
			if (adText == null)
				m_Listener.onAdFailed();
			else
				m_Listener.onAdCached();
		});
	}

	public void showInterstitial() {
		if (m_AdText == null)
			return;
		String adText = m_AdText;
		m_AdText = null;
		AdNetworks.showFullScreen(m_Context, adText, () -> m_Listener.onAdClicked(), () -> m_Listener.onAdClosed(),
				() -> m_Listener.onAdDismissed());
		m_Listener.onAdShown();
	}
}
