/*
 * Stand-in for InMobi's IMAdInterstitial (InMobi ad SDK, which can't be had here): a full-screen
 * ad for one app id. loadNewAd asks the network (stubs.AdNetworks) for the app id's ad; show puts
 * it up full screen. A tap on the ad leaves for the advertiser, closing it dismisses it.
 */
package com.inmobi.androidsdk;

import android.app.Activity;

import stubs.AdNetworks;

public class IMAdInterstitial {

	public enum State {
		INIT, LOADING, READY, ACTIVE
	}

	private final Activity m_Activity;
	private final String m_AppId;
	private IMAdInterstitialListener m_Listener;
	private State m_State = State.INIT;
	private String m_AdText;
	/** Counts the loads, so that the answer to a stopped load is dropped. */
	private int m_Load;

	public IMAdInterstitial(Activity activity, String appId) {
		m_Activity = activity;
		m_AppId = appId;
	}

	public State getState() {
		return m_State;
	}

	public void setIMAdInterstitialListener(IMAdInterstitialListener listener) {
		m_Listener = listener;
	}

	public void loadNewAd(IMAdRequest request) {
		final int load = ++m_Load;
		m_State = State.LOADING;
		AdNetworks.request(AdNetworks.INMOBI, m_AppId, request == null ? null : request.targeting(), adText -> {
			if (load != m_Load)
				return;
			m_AdText = adText;
			m_State = adText == null ? State.INIT : State.READY;
			if (m_Listener == null)
				return;
			if (adText == null)
				m_Listener.onAdRequestFailed(this);
			else
				m_Listener.onAdRequestLoaded(this);
		});
	}

	public void stopLoading() {
		if (m_State == State.LOADING) {
			m_Load++;
			m_State = State.INIT;
		}
	}

	public void show() {
		if (m_State != State.READY)
			return;
		m_State = State.ACTIVE;
		AdNetworks.showFullScreen(m_Activity, m_AdText, () -> {
			if (m_Listener != null)
				m_Listener.onLeaveApplication(this);
		}, null, () -> {
			m_State = State.INIT;
			if (m_Listener != null)
				m_Listener.onDismissAdScreen(this);
		});
		if (m_Listener != null)
			m_Listener.onShowAdScreen(this);
	}
}
