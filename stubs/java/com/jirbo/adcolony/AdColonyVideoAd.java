/*
 * Stand-in for AdColony's AdColonyVideoAd (AdColony SDK, which can't be had here): the video ad of
 * one zone. show plays the zone's ad, here full screen with its text, when the zone is active;
 * when it closes, or at once when there was nothing to show, the attempt is finished.
 */
package com.jirbo.adcolony;

import stubs.AdNetworks;

public class AdColonyVideoAd extends AdColonyAd {

	private final String m_ZoneId;
	private AdColonyAdListener m_Listener;

	public AdColonyVideoAd(String zoneId) {
		m_ZoneId = zoneId;
	}

	public AdColonyVideoAd withListener(AdColonyAdListener listener) {
		m_Listener = listener;
		return this;
	}

	public boolean isReady() {
		return AdColony.statusForZone(m_ZoneId).equals("active");
	}

	public void show() {
		if (!isReady()) {
			AdNetworks.post(() -> {
				if (m_Listener != null)
					m_Listener.onAdColonyAdAttemptFinished(this);
			});
			return;
		}
		AdNetworks.showFullScreen(AdColony.activity(), AdColony.adFor(m_ZoneId), null, null, () -> {
			m_Shown = true;
			if (m_Listener != null)
				m_Listener.onAdColonyAdAttemptFinished(this);
		});
		if (m_Listener != null)
			m_Listener.onAdColonyAdStarted(this);
	}
}
