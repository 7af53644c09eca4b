package com.torroza.android.internal;

import android.app.Activity;
import android.view.ViewGroup;

import com.torroza.android.TorrozaAdManager;
import com.torroza.android.reports2.AdService2;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.rules.AdMaxPosition;
import com.torroza.android.rules.AdTag;
import com.torroza.android.rules.RuleMgr;
import com.torroza.android.v2.TagInfo;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.interstitial.TorrozaInterstitialProvider;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Fetches ads for the TorrozaContexts it serves, on its own thread: each context that is ready
 * gets an ad through its position's rules, or a failure, then the thread waits for the refresh
 * interval or a nudge. getAd makes the HTTP request of one non-SDK ad tag.
 */
public class TorrozaAdFetcher {

	private static final String TAG = "AdFetcher";

	/**
	 * The fetchers whose thread runs. Lock order: this list, then a fetcher.
	 */
	private static final ArrayList<TorrozaAdFetcher> s_Fetchers = new ArrayList<TorrozaAdFetcher>();

	private final ArrayList<TorrozaContext> m_Contexts = new ArrayList<TorrozaContext>();
	private Thread m_Thread;
	private boolean m_Nudged;
	/**
	 * 0 waits for a nudge only.
	 */
	private int m_RefreshInterval;

	/**
	 * Wakes every fetcher, so each checks its contexts again at once.
	 */
	public static void nudgeAllFetchers() {
		TorrozaLog.d(TAG, "nudgeAllFetchers");
		synchronized (s_Fetchers) {
			for (TorrozaAdFetcher fetcher : s_Fetchers) {
				fetcher.nudge();
			}
		}
	}

	/**
	 * Serves the context from now on; the thread starts with the first one.
	 */
	public void add(TorrozaContext context) {
		synchronized (s_Fetchers) {
			synchronized (this) {
				if (!m_Contexts.contains(context)) {
					m_Contexts.add(context);
				}
				if (m_Thread == null) {
					m_Thread = new Thread(new Runnable() {
						public void run() {
							serve();
						}
					}, "TorrozaAdFetcher " + context.getPosition());
					s_Fetchers.add(this);
					m_Thread.start();
				}
				nudge();
			}
		}
	}

	/**
	 * The thread ends once it serves no context.
	 */
	public synchronized void remove(TorrozaContext context) {
		m_Contexts.remove(context);
		nudge();
	}

	public synchronized void nudge() {
		m_Nudged = true;
		notifyAll();
	}

	public synchronized void setRefreshInterval(int refreshInterval) {
		m_RefreshInterval = refreshInterval;
	}

	private void serve() {
		while (true) {
			TorrozaContext[] contexts;
			synchronized (s_Fetchers) {
				synchronized (this) {
					if (m_Contexts.isEmpty()) {
						TorrozaLog.d(TAG, "no context left, stopping");
						m_Thread = null;
						s_Fetchers.remove(this);
						return;
					}
					contexts = m_Contexts.toArray(new TorrozaContext[m_Contexts.size()]);
					// A nudge that comes while fetching makes another round at once.
					m_Nudged = false;
				}
			}

			for (TorrozaContext context : contexts) {
				if (context.readyForAdFetch()) {
					fetch(context);
				}
			}

			synchronized (this) {
				long end = System.currentTimeMillis() + m_RefreshInterval;
				try {
					while (!m_Nudged) {
						long left = end - System.currentTimeMillis();
						if (m_RefreshInterval == 0) {
							left = 0; // no timeout
						} else if (left <= 0) {
							break;
						}
						wait(left);
					}
				} catch (InterruptedException e) {
					TorrozaLog.d(TAG, "interrupted");
				}
			}
		}
	}

	private void fetch(TorrozaContext context) {
		AdMaxPosition position = RuleMgr.getPosition(context.getPosition());
		if (position == null) {
			// Without rules nothing is counted: RuleMgr nudges all fetchers when the first ones
			// arrive.
			if (RuleMgr.getAllPositions().length == 0) {
				TorrozaLog.i(TAG, "no rules yet for " + context.getPosition());
				return;
			}
			context.failed();
			return;
		}
		Ad ad = position.fetchAd(context, context.getActivity(), false);
		if (ad != null) {
			context.showAd(ad);
		} else {
			context.failed();
		}
	}

	/**
	 * Requests the ad of a tag that is not served by an SDK, through the request of
	 * TorrozaInterstitialProvider. The request is reported whatever its outcome.
	 *
	 * @return the prepared ad, or null when the request failed, the markup matched the tag's
	 *         adValidateRegex or could not be prepared.
	 */
	public static Ad getAd(TorrozaContext context, AdService2 service, Activity activity, String position, AdTag tag, int timeout) {
		String subTag = position + " " + tag.name;
		// The same value replaces the RID macro and goes with the report.
		String aGuid = UUID.randomUUID().toString().replace("-", "");
		Ad ad = null;
		int status = Task.AD_ERROR;
		long startRequestTime = ReportManager.getTimestamp();
		// The request's start and the response's arrival; the report counts from startRequestTime.
		long[] times = new long[2];

		// TorrozaAdManager reads the WebView's user agent on the UI thread at start.
		synchronized (TorrozaContext.class) {
			if (TorrozaContext.s_UserAgent == null) {
				try {
					TorrozaContext.class.wait(timeout);
				} catch (InterruptedException e) {}
			}
		}

		try {
			int connectTimeout = timeout;
			if (TorrozaAdManager.getIsMediation()) {
				connectTimeout = (TorrozaContext.getNetType() == 0) ? 2000 : 4000;
			}
			String html = TorrozaInterstitialProvider.requestMarkup(subTag, tag, aGuid, connectTimeout, timeout, times);
			if (html != null) {
				// A match rejects the ad.
				String adValidateRegex = tag.adValidateRegex;
				if (adValidateRegex != null && adValidateRegex.length() > 0
						&& Pattern.compile(adValidateRegex).matcher(html).find()) {
					TorrozaLog.i(subTag, "markup matches adValidateRegex, rejected");
					status = Task.AD_FAILED;
				} else {
					// Rich media is told by the bridge it loads, MRAID first; other HTML is plain.
					if (Ad.isMraid(html))
						ad = new MraidAd(context, service, false);
					else if (html.indexOf("ormma.js") != -1)
						ad = new OrmmaAd(context, service);
					else
						ad = new TorrozaAd(context, service);
					ad.setTag(tag);
					// A banner fills its TorrozaAdView.
					ad.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					status = (ad.prepare(html) > 0) ? Task.AD_RECEIVED : Task.AD_FAILED;
				}
			}
		} catch (SocketTimeoutException e) {
			TorrozaLog.d(subTag, "caught " + e);
			status = Task.AD_TIMEOUT;
		} catch (Exception e) {
			TorrozaLog.d(subTag, "caught " + e);
			status = Task.AD_ERROR;
		}
		TorrozaLog.d(subTag, "status " + status);

		if (status != Task.AD_RECEIVED) {
			ad = null;
		}
		long responseTime = (times[1] == 0 ? ReportManager.getTimestamp() : times[1]) - startRequestTime;
		if (service != null) {
			service.setAGuid(aGuid);
		}
		if (ad != null) {
			ad.setResponseTime(responseTime);
			ad.addRequestToReport(status, tag);
		} else {
			TagInfo tagInfo = new TagInfo(status, startRequestTime, tag);
			tagInfo.setResponseTime(responseTime);
			ReportManager.addAdNetRequest(service, tagInfo, status);
		}
		return ad;
	}
}
