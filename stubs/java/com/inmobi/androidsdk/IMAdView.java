/*
 * Stand-in for InMobi's IMAdView (InMobi ad SDK, which can't be had here): a banner for one app id.
 * loadNewAd asks the network (stubs.AdNetworks) for the app id's ad and shows its text; a tap
 * leaves for the advertiser. With a refresh interval above zero (seconds) it loads again after it.
 */
package com.inmobi.androidsdk;

import android.app.Activity;
import android.widget.TextView;

import stubs.AdNetworks;

public class IMAdView extends TextView {

	private final String m_AppId;
	private IMAdListener m_Listener;
	private int m_RefreshInterval;
	private int m_Load;

	public IMAdView(Activity activity, int adSize, String appId) {
		super(activity);
		m_AppId = appId;
	}

	public void setIMAdListener(IMAdListener listener) {
		m_Listener = listener;
	}

	public void setRefreshInterval(int seconds) {
		m_RefreshInterval = seconds;
	}

	public void loadNewAd(final IMAdRequest request) {
		final int load = ++m_Load;
		AdNetworks.request(AdNetworks.INMOBI, m_AppId, request == null ? null : request.targeting(), adText -> {
			if (load != m_Load)
				return;
			if (adText != null) {
				setText(adText);
				setOnClickListener(v -> {
					if (m_Listener != null)
						m_Listener.onLeaveApplication(this);
				});
			}
			if (m_Listener != null) {
				if (adText == null)
					m_Listener.onAdRequestFailed(this);
				else
					m_Listener.onAdRequestCompleted(this);
			}
			if (m_RefreshInterval > 0)
				postDelayed(() -> loadNewAd(request), m_RefreshInterval * 1000L);
		});
	}
}
