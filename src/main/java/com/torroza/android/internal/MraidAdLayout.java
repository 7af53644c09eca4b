package com.torroza.android.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.torroza.android.TorrozaActivity;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaAdViewListener;

import org.torroza.sourcekit.mraid.MRAIDView;
import org.torroza.sourcekit.mraid.MRAIDViewListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Hosts the MRAIDView of one MraidAd and turns its events into the SDK's: a loaded ad goes to the
 * switcher, expand and close reach the global handler and the ad's listener, an open is reported
 * as a click. An expanded banner moves into a full-screen layout that TorrozaActivity claims by ID,
 * and moves back when that activity closes.
 */
public class MraidAdLayout extends RelativeLayout implements MRAIDViewListener {

	private static final int FP = LayoutParams.MATCH_PARENT;

	private final MraidAd _ad;
	private MRAIDView _mraidView;

	private volatile RelativeLayout m_Expanded = null;
	private boolean m_Expanding;
	private boolean m_Closing;
	private boolean m_Resized;
	private TorrozaActivity m_TorrozaActivity;

	private final int m_ID;
	private final AdLayout m_Layout = new MraidLayout();

	public MraidAdLayout(MraidAd ad, Context context) {
		super(context);
		_ad = ad;
		m_ID = s_Sequence++;

		_mraidView = new MRAIDView(context, getPosition(), ad.isFullScreen(), this);
		setLayoutParams(_mraidView, ad.getWidth(), ad.getHeight());
		_mraidView.loadAd(getBaseURL(), ad.getHtml());
		addView(_mraidView);
	}

	AdLayout getLayout() {
		return m_Layout;
	}

	public void addDisplayToReport() {
		_ad.addDisplayToReport();
	}

	/**
	 * Empties the page, so nothing of the ad keeps running once it is closed.
	 */
	public void clearMraidView() {
		if (_mraidView != null) {
			_mraidView.stopLoading();
			_mraidView.loadUrl("about:blank");
		}
	}

	/**
	 * An interstitial has the position on its task; a banner's context knows it.
	 */
	private String getPosition() {
		return _ad.task != null ? _ad.task.positionName : _ad.getPosition();
	}

	/**
	 * The folder of the ad's request URL, so the ad's relative links resolve there.
	 */
	private String getBaseURL() {
		String baseURL = TorrozaAdManager.getMediationURL();
		String requestUrl = _ad.task != null ? _ad.task.adTag.adRequestUrl : (_ad.tag != null ? _ad.tag.adRequestUrl : null);
		try {
			URL url = new URL(requestUrl);
			String path = url.getPath();
			url = new URL(url.getProtocol(), url.getHost(), url.getPort(), path.substring(0, path.lastIndexOf('/') + 1));
			baseURL = url.toString();
		} catch (MalformedURLException e) {
		}
		return baseURL;
	}

	@Override
	public void mraidViewLoaded(MRAIDView mraidView) {
		TorrozaLog.v(getPosition(), "MRAID loaded");
		// The switcher shows this layout only once the content has loaded.
		TorrozaAdSwitcher switcher = _ad.getSwitcher();
		if (switcher != null)
			switcher.addAdView(this);
	}

	@Override
	public void mraidViewExpand(MRAIDView mraidView) {
		synchronized (this) {
			if (m_Expanding || m_Expanded != null) {
				TorrozaLog.d(getPosition(), "Expand: already expanded");
				return;
			}
			m_Expanding = true;
		}
		TorrozaLog.v(getPosition(), "Expand");
		presentScreen();
		// Deferred, so the view is reparented outside the web view's callback.
		post(new Runnable() {
			public void run() {
				expandAd();
			}
		});
	}

	@Override
	public void mraidViewClose(MRAIDView mraidView) {
		if (m_Expanded != null) {
			mraidCollapse();
		} else if (m_Resized) {
			TorrozaLog.v(getPosition(), "Resize closed");
			m_Resized = false;
			setLayoutParams(_mraidView, _ad.getWidth(), _ad.getHeight());
			Handler g = TorrozaGlobalHandler.getHandler();
			if (g != null)
				g.sendEmptyMessage(TorrozaGlobalHandler.MESSAGE_SERVING_ON);
			final TorrozaAdViewListener listener = _ad.getTorrozaListener();
			if (listener != null) post(new Runnable() { public void run() {
				listener.onResizeClosed(_ad.getTorrozaAdView());
			}});
		} else if (_ad.isFullScreen()) {
			TorrozaActivity.dismissHostOf(this);
		}
	}

	/**
	 * The size comes in density-independent pixels, the offsets from the ad's default position.
	 */
	@Override
	public boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY) {
		if (m_Expanded != null || m_Expanding)
			return false;
		float density = getResources().getDisplayMetrics().density;
		LayoutParams params = new LayoutParams((int) (width * density), (int) (height * density));
		params.setMargins((int) (offsetX * density), (int) (offsetY * density), 0, 0);
		_mraidView.setLayoutParams(params);
		if (!m_Resized) {
			m_Resized = true;
			Handler g = TorrozaGlobalHandler.getHandler();
			if (g != null)
				g.sendEmptyMessage(TorrozaGlobalHandler.MESSAGE_SERVING_OFF);
		}
		final TorrozaAdViewListener listener = _ad.getTorrozaListener();
		if (listener != null) post(new Runnable() { public void run() {
			listener.onResize(_ad.getTorrozaAdView(), width, height);
		}});
		return true;
	}

	@Override
	public void mraidViewClick(MRAIDView mraidView) {
		TorrozaLog.i(getPosition(), "MRAID click");
		if (_ad.addClickToReport())
			m_Layout.notifyClick();
	}

	private void presentScreen() {
		Handler g = TorrozaGlobalHandler.getHandler();
		if (g != null)
			g.sendEmptyMessage(TorrozaGlobalHandler.MESSAGE_SERVING_OFF);
		final TorrozaAdViewListener listener = _ad.getTorrozaListener();
		if (listener != null) post(new Runnable() { public void run() {
			listener.onPresentScreen(_ad.getTorrozaAdView());
		}});
	}

	private void dismissScreen() {
		Handler g = TorrozaGlobalHandler.getHandler();
		if (g != null)
			g.sendEmptyMessage(TorrozaGlobalHandler.MESSAGE_SERVING_ON);
		final TorrozaAdViewListener listener = _ad.getTorrozaListener();
		if (listener != null) post(new Runnable() { public void run() {
			listener.onDismissScreen(_ad.getTorrozaAdView());
		}});
	}

	/**
	 * Moves the MRAIDView into a full-screen layout, parks it and starts TorrozaActivity with its
	 * ID. The layout restores the view when that activity takes it off the screen.
	 */
	private synchronized void expandAd() {
		if (m_Expanded == null && m_Expanding) {
			if (m_Resized) {
				m_Resized = false;
				setLayoutParams(_mraidView, _ad.getWidth(), _ad.getHeight());
			}
			removeView(_mraidView);
			m_Expanded = new RelativeLayout(getContext()) {
				@Override
				protected void onDetachedFromWindow() {
					super.onDetachedFromWindow();
					// Posted so the view is moved back after this detach has finished.
					MraidAdLayout.this.post(new Runnable() {
						public void run() {
							restoreAdView();
						}
					});
				}
			};
			setLayoutParams(m_Expanded, FP, FP);
			m_Expanded.addView(_mraidView);
			setLayoutParams(_mraidView, FP, FP);
			synchronized (MraidAdLayout.class) {
				s_List.add(this);
			}
			Intent intent = new Intent(getContext(), TorrozaActivity.class);
			intent.putExtra("com.torroza.MM4RM_AdID", m_ID);
			getContext().startActivity(intent);
		}
		m_Expanding = false;
	}

	private void mraidCollapse() {
		synchronized (this) {
			if (m_Closing || m_Expanded == null) {
				TorrozaLog.d(getPosition(), "Collapse: already closing");
				return;
			}
			m_Closing = true;
		}
		TorrozaLog.v(getPosition(), "Collapse");
		if (m_TorrozaActivity != null) {
			m_TorrozaActivity.dismiss();
		} else {
			// Not claimed by TorrozaActivity yet: take it back from the queue at once.
			synchronized (MraidAdLayout.class) {
				s_List.remove(this);
			}
			restoreAdView();
		}
	}

	/**
	 * Puts the view back in the banner; when the close came from the host rather than the ad, the
	 * ad is told it is back in its default state.
	 */
	private void restoreAdView() {
		if (m_Expanded == null)
			return;
		m_Expanded.removeView(_mraidView);
		m_Expanded = null;
		m_TorrozaActivity = null;
		setLayoutParams(_mraidView, _ad.getWidth(), _ad.getHeight());
		addView(_mraidView);
		m_Closing = false;
		_mraidView.close();
		dismissScreen();
	}

	private void setLayoutParams(View view, int width, int height) {
		LayoutParams params = new LayoutParams(width, height);
		params.setMargins(0, 0, 0, 0);
		view.setLayoutParams(params);
	}

	/// Expanded Ad View handling

	private static volatile int s_Sequence = 0;
	private static ArrayList<MraidAdLayout> s_List = new ArrayList<MraidAdLayout>();

	/**
	 * Returns the full-screen layout parked under this ID, or null. Each can be claimed once; the
	 * activity is kept so a collapse can dismiss it.
	 */
	public static synchronized View getWebView(int id, TorrozaActivity activity) {
		for (MraidAdLayout layout : s_List) {
			if (layout.m_ID == id) {
				s_List.remove(layout);
				layout.m_TorrozaActivity = activity;
				return layout.m_Expanded;
			}
		}
		return null;
	}

	private class MraidLayout extends AdLayout {
		@Override
		public Ad getAd() {
			return _ad;
		}
		@Override
		public View getView() {
			return MraidAdLayout.this;
		}
		@Override
		public void destroyWebView() {
			_mraidView.destroy();
			_mraidView = null;
		}
	}
}
