/*
 * Stand-in for Greystripe's GSMobileBannerAdView (Greystripe ad SDK, which can't be had here): a
 * banner for one app id. refresh asks the network (stubs.AdNetworks) for the app id's ad and shows
 * its text; a tap on it is a click-through.
 */
package com.greystripe.sdk;

import android.content.Context;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import stubs.AdNetworks;

public class GSMobileBannerAdView extends TextView {

	private final String m_AppId;
	private final List<GSAdListener> m_Listeners = new ArrayList<GSAdListener>();

	public GSMobileBannerAdView(Context context, String appId) {
		super(context);
		m_AppId = appId;
	}

	public void addListener(GSAdListener listener) {
		m_Listeners.add(listener);
	}

	public void removeListener(GSAdListener listener) {
		// By identity: a listener need not answer equals.
		m_Listeners.removeIf(l -> l == listener);
	}

	public void refresh() {
		AdNetworks.request(AdNetworks.GREYSTRIPE, m_AppId, GSSdkInfo.targeting(), adText -> {
			if (adText != null) {
				setText(adText);
				setOnClickListener(v -> {
					for (GSAdListener listener : new ArrayList<GSAdListener>(m_Listeners))
						listener.onAdClickthrough();
				});
			}
			for (GSAdListener listener : new ArrayList<GSAdListener>(m_Listeners)) {
				if (adText == null)
					listener.onFailedToFetchAd();
				else
					listener.onFetchedAd();
			}
		});
	}
}
