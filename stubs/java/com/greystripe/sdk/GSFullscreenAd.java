/*
 * Stand-in for Greystripe's GSFullscreenAd (Greystripe ad SDK, which can't be had here): a
 * full-screen ad for one app id. fetch asks the network (stubs.AdNetworks) for the app id's ad;
 * display puts it up full screen. A tap on it is a click-through, closing it a dismissal.
 */
package com.greystripe.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import stubs.AdNetworks;

public class GSFullscreenAd {

	private final Context m_Context;
	private final String m_AppId;
	private final List<GSAdListener> m_Listeners = new ArrayList<GSAdListener>();
	private String m_AdText;

	public GSFullscreenAd(Context context, String appId) {
		m_Context = context;
		m_AppId = appId;
	}

	public void addListener(GSAdListener listener) {
		m_Listeners.add(listener);
	}

	public void removeListener(GSAdListener listener) {
		// By identity: a listener need not answer equals.
		m_Listeners.removeIf(l -> l == listener);
	}

	public void fetch() {
		AdNetworks.request(AdNetworks.GREYSTRIPE, m_AppId, GSSdkInfo.targeting(), adText -> {
			m_AdText = adText;
			for (GSAdListener listener : new ArrayList<GSAdListener>(m_Listeners)) {
				if (adText == null)
					listener.onFailedToFetchAd();
				else
					listener.onFetchedAd();
			}
		});
	}

	public boolean isAdReady() {
		return m_AdText != null;
	}

	public void display() {
		if (m_AdText == null)
			return;
		String adText = m_AdText;
		// An ad is shown once; the next one is fetched anew.
		m_AdText = null;
		AdNetworks.showFullScreen(m_Context, adText, () -> {
			for (GSAdListener listener : new ArrayList<GSAdListener>(m_Listeners))
				listener.onAdClickthrough();
		}, null, () -> {
			for (GSAdListener listener : new ArrayList<GSAdListener>(m_Listeners))
				listener.onAdDismissal();
		});
	}
}
