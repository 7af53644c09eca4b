package com.torroza.android.reports2;

import com.torroza.android.TorrozaAdView;
import com.torroza.android.v2.TagInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * One ad request cycle of one position. Its records wait here until it is ready to report: at once
 * when it has no TorrozaAdView (interstitials), else once readyToReport() was called or its view is
 * ready to report. ReportPersistMgr then moves them to its store; the lists are touched only under
 * ReportPersistMgr's lock.
 */
public class AdService2 {
	public final String position;
	private final long m_Timestamp;
	private volatile String m_AGuid;
	private String m_Pru, m_Buyer;
	private volatile boolean m_Ready = false;
	/** Weak: a service whose view is gone must not keep it (and its Activity) alive. */
	private volatile WeakReference<TorrozaAdView> m_AdView;

	final List<AdNetRequest> reqs = new ArrayList<AdNetRequest>();
	final List<AdDisplay> displays = new ArrayList<AdDisplay>();
	final List<AdClick> clicks = new ArrayList<AdClick>();

	AdService2(String position) {
		this.position = position;
		m_Timestamp = ReportManager.getTimestamp();
	}

	public long getTimestamp() {
		return m_Timestamp;
	}

	public String getAGuid() {
		return m_AGuid;
	}

	public void setAGuid(String aGuid) {
		m_AGuid = aGuid;
	}

	public void readyToReport() {
		m_Ready = true;
	}

	/**
	 * Takes pru first and buyer second; they go with every request of the cycle.
	 */
	public synchronized void setRTB(String pru, String buyer) {
		m_Pru = pru;
		m_Buyer = buyer;
	}

	synchronized String getPru() {
		return m_Pru;
	}

	synchronized String getBuyer() {
		return m_Buyer;
	}

	/**
	 * Records the tag tried, with the aGuid the cycle has now.
	 */
	public void addAdNetRequest(TagInfo tagInfo) {
		ReportManager.record(this, new AdNetRequest(tagInfo, m_AGuid));
	}

	public void setAdView(TorrozaAdView adView) {
		m_AdView = new WeakReference<TorrozaAdView>(adView);
	}

	/**
	 * Once its view was ready to report, the service stays ready. A view that is gone will never
	 * show the ad, so the records then go as they are.
	 */
	boolean isReady() {
		WeakReference<TorrozaAdView> ref = m_AdView;
		TorrozaAdView adView = ref == null ? null : ref.get();
		if (!m_Ready && adView != null && adView.readyToReport()) {
			m_Ready = true;
		}
		return m_Ready || adView == null;
	}
}
