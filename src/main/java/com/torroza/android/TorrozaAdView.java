package com.torroza.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torroza.android.internal.Ad;
import com.torroza.android.internal.AdLayout;
import com.torroza.android.internal.Constants;
import com.torroza.android.internal.PlainSwitcher;
import com.torroza.android.internal.TorrozaAdFetcher;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.internal.TorrozaGlobalHandler;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.interstitial.InterstitialLayout;

/**
 * A banner for one position. While it is attached to a window it is served by a TorrozaAdFetcher,
 * which fetches an ad when one is due: at once, then every refresh interval while the view is
 * shown and global ad serving is on. rollover() asks for the next ad now, attached or not.
 */
public class TorrozaAdView extends RelativeLayout {

	private final static String TAG = "TorrozaAdView";

	private final String m_Position;
	private final Activity m_Activity;
	private final PlainSwitcher m_Switcher;
	private final AdViewContext m_Context = new AdViewContext();
	private TorrozaAdViewListener m_Listener;
	private View.OnClickListener m_ClickListener;
	private volatile TorrozaAdFetcher m_Fetcher;
	private int m_RefreshInterval = Constants.DEFAULT_AD_REFRESH_INTERVAL;

	/**
	 * The ad handed to the switcher last, and the one it shows.
	 */
	private volatile Ad m_NextAd;
	private volatile Ad m_CurrentAd;

	private volatile boolean m_Attached;
	private volatile boolean m_Rollover;
	private volatile boolean m_Expanded;
	/**
	 * When the next refresh is due; 0 before the first ad.
	 */
	private volatile long m_NextFetchTime = 0;

	public TorrozaAdView(String position, Activity activity) {
		super(activity);
		TorrozaAdManager.init(activity);
		m_Position = position;
		m_Activity = activity;
		m_Switcher = new PlainSwitcher(activity);
		addView(m_Switcher, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setListener(TorrozaAdViewListener listener) {
		m_Listener = listener;
	}

	public TorrozaAdViewListener getListener() {
		return m_Listener;
	}

	/**
	 * The listener is told of a tap on each ad this view shows from now on, with this view.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		m_ClickListener = listener;
	}

	/**
	 * @param refreshInterval
	 *            milliseconds between ads, at least Constants.MIN_AD_REFRESH_INTERVAL; 0 turns the
	 *            refresh off.
	 */
	public synchronized void setRefreshInterval(int refreshInterval) {
		if (refreshInterval != 0 && refreshInterval < Constants.MIN_AD_REFRESH_INTERVAL) {
			refreshInterval = Constants.MIN_AD_REFRESH_INTERVAL;
		}
		TorrozaLog.d(TAG, m_Position + " refresh interval " + refreshInterval);
		m_RefreshInterval = refreshInterval;
		if (m_NextFetchTime != 0) {
			scheduleNextFetch();
		}
		if (m_Fetcher != null) {
			m_Fetcher.setRefreshInterval(refreshInterval);
		}
		nudgeFetcher();
	}

	/**
	 * Fetches the next ad now.
	 */
	public void rollover() {
		TorrozaLog.d(TAG, m_Position + " rollover");
		m_Rollover = true;
		joinFetcher().nudge();
	}

	/**
	 * PlainSwitcher shows a new ad view: its display is reported and the listener told.
	 */
	public void onDisplay() {
		Ad ad = m_NextAd;
		m_CurrentAd = ad;
		if (ad != null) {
			ad.addDisplayToReport();
		}
		if (m_Listener != null) {
			m_Listener.onReceiveAd(this);
		}
	}

	/**
	 * The reports of the ads wait until the view has shown one and is on screen.
	 */
	public boolean readyToReport() {
		return m_CurrentAd != null && m_Attached && isShown();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		m_Attached = true;
		joinFetcher();
	}

	@Override
	protected void onDetachedFromWindow() {
		m_Attached = false;
		leaveFetcher();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		nudgeFetcher();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		nudgeFetcher();
	}

	private synchronized TorrozaAdFetcher joinFetcher() {
		if (m_Fetcher == null) {
			m_Fetcher = new TorrozaAdFetcher();
			m_Fetcher.setRefreshInterval(m_RefreshInterval);
			m_Fetcher.add(m_Context);
		}
		return m_Fetcher;
	}

	private synchronized void leaveFetcher() {
		if (m_Fetcher != null) {
			m_Fetcher.remove(m_Context);
			m_Fetcher = null;
		}
	}

	/**
	 * Makes the fetcher check now whether an ad is due.
	 */
	private void nudgeFetcher() {
		TorrozaAdFetcher fetcher = m_Fetcher;
		if (fetcher != null) {
			fetcher.nudge();
		}
	}

	private synchronized void scheduleNextFetch() {
		m_NextFetchTime = (m_RefreshInterval == 0) ? Constants.INFINITE : System.currentTimeMillis() + m_RefreshInterval;
	}

	/**
	 * A fetch has ended: the next one is due after the refresh interval. A view that is not
	 * attached (a rollover) leaves its fetcher until it is.
	 */
	private void fetchDone() {
		m_Rollover = false;
		scheduleNextFetch();
		if (!m_Attached) {
			leaveFetcher();
		}
	}

	private class AdViewContext extends TorrozaContext {

		public boolean readyForAdFetch() {
			if (!TorrozaGlobalHandler.isGlobalAdServingEnabled() || m_Expanded) {
				return false;
			}
			return m_Rollover || (m_Attached && isShown() && System.currentTimeMillis() >= m_NextFetchTime);
		}

		public Activity getActivity() {
			return m_Activity;
		}

		public void failed() {
			TorrozaLog.i(TAG, m_Position + " no ad");
			fetchDone();
			m_Activity.runOnUiThread(new Runnable() {
				public void run() {
					if (m_Listener != null) {
						m_Listener.onFailedToReceiveAd(TorrozaAdView.this);
					}
				}
			});
		}

		/**
		 * The ad shows once its layout has loaded (HTML ads add themselves to the switcher); an
		 * SDK ad, which has no switcher, is shown at once.
		 */
		public boolean showAd(final Ad ad) {
			TorrozaLog.i(TAG, m_Position + " got an ad");
			ad.setAdView(TorrozaAdView.this);
			fetchDone();
			m_Activity.runOnUiThread(new Runnable() {
				public void run() {
					ad.setSwitcher(m_Switcher);
					ad.setTorrozaAdView(TorrozaAdView.this);
					ad.setTorrozaListener(m_Listener);
					m_NextAd = ad;
					AdLayout layout = ad.getLayout(m_Activity);
					if (layout != null) {
						layout.setOnClickListener(m_ClickListener, TorrozaAdView.this);
					}
					if (ad.getSwitcher() == null && layout != null) {
						m_Switcher.addAdView(layout.getView());
					}
				}
			});
			return true;
		}

		public boolean visible() {
			return isShown();
		}

		public View getView() {
			return TorrozaAdView.this;
		}

		public void nudgeAdFetcher() {
			nudgeFetcher();
		}

		/**
		 * The ad is expanded: no refresh until it is restored.
		 */
		public boolean mm4rmExpanded(Ad ad) {
			m_Expanded = true;
			m_Activity.runOnUiThread(new Runnable() {
				public void run() {
					if (m_Listener != null) {
						m_Listener.onPresentScreen(TorrozaAdView.this);
					}
				}
			});
			return true;
		}

		/**
		 * Only an expand told through mm4rmExpanded is told back here: the rich media layouts
		 * tell the listener of theirs themselves.
		 */
		public void mm4rmRestored(Ad ad) {
			if (m_Expanded) {
				m_Expanded = false;
				m_Activity.runOnUiThread(new Runnable() {
					public void run() {
						if (m_Listener != null) {
							m_Listener.onDismissScreen(TorrozaAdView.this);
						}
					}
				});
			}
			nudgeAdFetcher();
		}

		public void SDKAdVisible(boolean isAdVisisble) {
		}

		public String getPosition() {
			return m_Position;
		}

		public InterstitialLayout interstitialLayout() {
			return null;
		}
	}
}
