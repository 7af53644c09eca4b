/*
 * Hosts an ORMMA ad's web view and moves it to and from a full-screen TorrozaActivity. On expand,
 * expandAd pulls the view out, wraps it in a fill-parent RelativeLayout and parks that container
 * in the static s_List, where TorrozaActivity claims it by the view's m_ID through getWebView. On
 * collapse, mm4rmCollapse either takes the container straight back from s_List or asks the
 * activity to dismiss, and the detach that follows posts restoreAdView to put the view back at the
 * ad's size. The m_Expanding, m_Closing and m_Expanded fields keep each expand and collapse from
 * running twice.
 */
package com.torroza.android.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torroza.android.TorrozaActivity;
import com.torroza.android.TorrozaAdViewListener;
import com.torroza.android.v2.Task;
import com.torroza.ormma.view.OrmmaView;

import java.util.ArrayList;

public class OrmmaAdLayout extends RelativeLayout{

	private ADView _webView;

	private OrmmaView _ormmaView;
	private OrmmaAd _ad;

	/**
	 * Non-null exactly while the web view sits in the full-screen container built by expandAd;
	 * restoreAdView sets it back to null.
	 */
	private volatile RelativeLayout m_Expanded = null;
	/**
	 * Set in onExpand before expandAd is posted and cleared when expandAd runs; while it is set,
	 * onDetachedFromWindow ignores the detach that moving the view causes.
	 */
	private boolean m_Expanding;
	/**
	 * Set once a collapse starts, so a second request from the Back key, the ad closing or a
	 * detach is ignored until restoreAdView clears it.
	 */
	private boolean m_Closing;	

	/**
	 * Once true, onClick stops adding clicks to the report; onBillableEvent adds them either way.
	 */
	boolean m_ormmaIsReady = false;
	
	private static final int FP = ViewGroup.LayoutParams.FILL_PARENT;

	int m_ID;
	/**
	 * Returned to OrmmaAd.getLayout; it exposes this view, its ad and web-view teardown.
	 */
	private final AdLayout m_Layout = new URLAdLayout();

	public OrmmaAdLayout(OrmmaAd ad, Context context) {
		super(context);

		_ad = ad;
		// An interstitial gets its web view later, through initForInterstitial; until then
		// _ormmaView stays null.
		if( !ad.isInterstitial() )
			init(ad, context);
	}

	public void initForInterstitial( Context context)
	{
		init(_ad, context);
	}

	public OrmmaAdLayout(Context context, Task task) {
		super(context);
	}

	private void init(final OrmmaAd ad, final Context context)
	{
		// The ad's web view is also the one an expanded banner moves to TorrozaActivity.
		_ormmaView = _webView = new ADView(context);
		// The position comes from the attached task when there is one, else from the ad.
		_ormmaView.setPosition(_ad.task != null ? _ad.task.positionName : _ad.getPosition());
		// block is static, so this resets the flag for every layout, not just this one.
		block = false;

		_ormmaView.loadDataFromString(_ad.getHtml());

		setLayoutParams(_ormmaView, ad.getWidth(), ad.getHeight());

		_ormmaView.setListener(new OrmmaView.OrmmaViewListener() {

			@Override
			public boolean onResizeClose() {	
				TorrozaLog.v("Ormma Resizedclose"); 
				return false;
			}

			@Override
			public boolean onResize() {
				TorrozaLog.v("Ormma onResize is called");
				return false;
			}

			@Override
			public boolean onReady() {
				TorrozaLog.v("Ormma is ready");
				m_ormmaIsReady = true;

				return false;
			}


			@Override
			public boolean onExpandClose() {
				TorrozaLog.v("Ormma is closed"); 
				block = false;
				// Collapses only if this layout moved the view to full screen itself; an
				// interstitial never does.
				if (m_Expanded != null)
					mm4rmCollapse();

				// Serving is switched back on, undoing the SERVING_OFF message sent from onExpand.
				Handler g = TorrozaGlobalHandler.getHandler();
				if( g != null)
					g.sendEmptyMessage(TorrozaGlobalHandler.MESSAGE_SERVING_ON);
				if( _ad != null ){
					final TorrozaAdViewListener listener = _ad.getTorrozaListener();
					if( listener != null) post(new Runnable(){public void run() {
						listener.onDismissScreen(_ad.getTorrozaAdView());
					}});
				}

				return false;

			}

			@Override
			public boolean onExpand() {
				TorrozaLog.v("Ormma is expanded");

				// isBlock returns true from here until onExpandClose or the next init clears the
				// flag.
				block = true;
				Handler g = TorrozaGlobalHandler.getHandler();
				if( g != null)
					g.sendEmptyMessage(TorrozaGlobalHandler.MESSAGE_SERVING_OFF);

				if( _ad != null ){
					final TorrozaAdViewListener listener = _ad.getTorrozaListener();
					if( listener != null) post(new Runnable(){public void run() {
						listener.onPresentScreen(_ad.getTorrozaAdView());
					}});
				}
				// A banner's ad covers the screen in TorrozaActivity, moved there after this callback.
				if (!_ad.isInterstitial()) {
					m_Expanding = true;
					// expandAd runs on the UI thread after this callback returns.
					post(new Runnable(){public void run() {
						expandAd();
					}});
				}

				return false;
			}

			@Override
			public boolean onEventFired() {
				TorrozaLog.v("Ormma is onEventFired");
				return false;
			}

			@Override
			public void handleRequest(String url) {
				TorrozaLog.v("Ormma calls url="+url);
			}

			@Override
			public void onFinishedLoading() {
				TorrozaLog.v("Ormma onFinishedLoading");
				// Once the page has loaded, the switcher, if there is one, shows this layout.
				TorrozaAdSwitcher switcher = _ad.getSwitcher();
				if( switcher != null )
					switcher.addAdView(OrmmaAdLayout.this);
			}

			@Override
			public void onBillableEvent() {
				TorrozaLog.i(_ad.getPosition(), "OrmmaViewListener.onBillableEvent");
				_ad.addClickToReport();
			}

			@Override
			public void onClick() {
				TorrozaLog.i(_ad.getPosition(), "OrmmaViewListener.onClick");
				if (!m_ormmaIsReady) {
					TorrozaLog.i(_ad.getPosition(), "OrmmaViewListener.onClick adding click to report");
					_ad.addClickToReport();
				}
			}
			
			@Override
			public void onHide() {
				if( _ad != null ){
					final TorrozaAdViewListener listener = _ad.getTorrozaListener();
					if( listener != null) post(new Runnable(){public void run() {
						listener.onHide(_ad.getTorrozaAdView());
					}});
				}
			}
		});

		addView(_ormmaView);
	}

	public OrmmaView getOrmmaView() {
		return _ormmaView;
	}

	public void clearOrmmaView() {
		if (_ormmaView != null) {
			_ormmaView.clearView();
		}
	}

	// Expand Ad View to Full-Screen
	private synchronized void expandAd() {
		// Runs only when onExpand asked for it and no container exists yet; otherwise the request
		// is dropped and the flag is cleared.
		if (m_Expanded == null && m_Expanding) {
			// The view must leave this layout before the new parent can take it, since addView
			// throws for a child that already has a parent.
			removeView(_webView);
			Activity activity = (Activity) getContext();
			m_Expanded = new RelativeLayout(activity);
			setLayoutParams(m_Expanded, FP, FP);
			m_Expanded.addView(_webView);
			setLayoutParams(_webView, FP, FP);
			// The container is queued so TorrozaActivity can claim it by id through getWebView.
			s_List.add(m_Expanded);
			// TorrozaActivity receives the view's m_ID as an extra and uses it to find this
			// container in s_List.
			displayMM4RM(_webView);
			m_Expanding = false;
		}
		else {
			TorrozaLog.v(_ad.getPosition(), "Expand: already expanded");
			m_Expanding = false;
		}
	}

	/**
	 * Returns whether an activity was started; with a null view it falls back to the child of the
	 * first parked container, and if none is parked nothing starts.
	 */
	static boolean displayMM4RM(ADView webView) {
		if (webView == null && !s_List.isEmpty()) {
			RelativeLayout v = s_List.get(0);
			if (v != null && v.getChildCount() > 0)
				webView = (ADView) v.getChildAt(0);
		}
		if (webView != null) {
			Activity activity = (Activity) webView.getContext();
			Intent intent = new Intent(activity, TorrozaActivity.class);
			intent.putExtra("com.torroza.MM4RM_AdID", webView.m_ID);
			activity.startActivity(intent);
		}
		return webView != null;
	}

	// Collapse - Restore Ad View
	private void restoreAdView() {
		// A second call returns at once, since the first one set m_Expanded to null.
		if (m_Expanded == null) {
			return;
		}
		m_Expanded.removeView(_webView);
		m_Expanded = null;
		// Back to the ad's own size, replacing the fill-parent size set by expandAd.
		setLayoutParams(_webView, _ad.getWidth(), _ad.getHeight());
		addView(_webView);
		forceLayout();
		// Closed by the host (Close, Back) rather than the ad: the ad goes back to its default state.
		if (_webView.isExpanded())
			_webView.close();
		_ad.mm4rmRestored();
		// Cleared last, so a later expand and collapse can run.
		m_Closing = false;
	}

	private void setLayoutParams(View view, int width, int height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.setMargins(0,0,0,0);
		view.setLayoutParams(params);
	}

	private void mm4rmCollapse() {
		synchronized (this) {
			// The flags are checked and set under the lock so only one collapse proceeds. The
			// restore itself runs later, from onDetachedFromWindow, once TorrozaActivity has it.
			if (m_Closing) {
				TorrozaLog.d(_ad.getPosition(), "Collapse: already closing");
				return;
			}
			if (m_Expanded == null) {
				TorrozaLog.d(_ad.getPosition(), "Collapse: already closed -- ignore");
				return;
			}
			m_Closing = true;
		}
		TorrozaLog.v(_ad.getPosition(), "Collapse");
		// Not claimed by TorrozaActivity yet: take it back from the queue at once.
		if (unpark(m_Expanded)) {
			restoreAdView();
			return;
		}
		// m_TorrozaActivity was set by getWebView when the activity claimed the container.
		_webView.m_TorrozaActivity.runOnUiThread(new Runnable() {
			public void run() { 
				_webView.m_TorrozaActivity.dismiss();
			}});
	}

	/// Expanded Ad View handling

	private static volatile int s_Sequence = 0;
	/**
	 * Containers waiting for TorrozaActivity, shared by all layouts; unpark and getWebView use it
	 * under the class lock.
	 */
	private static ArrayList<RelativeLayout> s_List = new ArrayList<RelativeLayout>();

	/**
	 * True when the container was still parked, meaning TorrozaActivity had not claimed it yet.
	 */
	private synchronized static boolean unpark(RelativeLayout v) {
		return s_List.remove(v);
	}

	/**
	 * Finds the parked container whose web view has the given id, records the claiming activity on
	 * that view and removes the container, so each one is claimed only once; returns null when
	 * none matches.
	 */
	public synchronized static View getWebView(int id, TorrozaActivity activity) {
		View ret = null;
		for (RelativeLayout v : s_List) {
			ADView a = (ADView) v.getChildAt(0);
			if (id == a.m_ID) {
				ret = v;
				a.m_TorrozaActivity = activity;
				break;
			}
		}
		// Removal waits until the loop ends, since removing inside a for-each loop would throw
		// ConcurrentModificationException.
		if (ret != null) {
			s_List.remove(ret);
		}
		return ret;
	}


	/* -------------------- ADView Class ---------------------- */

	class ADView extends OrmmaView {

		int m_ID;		
		TorrozaActivity m_TorrozaActivity;
		public ADView(Context context) {
			super(context);
			// Each view takes the next sequence number as its id, which displayMM4RM and
			// getWebView use to match it.
			m_ID = s_Sequence++;
			clearCache(true);	
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back closes the full-screen ad only while this layout holds it; the key still goes
			// on to OrmmaView afterwards.
			if (keyCode == KeyEvent.KEYCODE_BACK && m_Expanded != null) {
				TorrozaLog.v(_ad.getPosition(), "BACK key closes MM4RM");
				mm4rmCollapse();
			}
			return super.onKeyDown(keyCode, event);
		}

		@Override
		protected void onDetachedFromWindow()
		{
			// An exception from the parent's teardown is logged and swallowed, so the restore
			// below still runs.
			try {
				super.onDetachedFromWindow();
			} catch( Exception e) {
				TorrozaLog.i("onDetachedFromWindow exception caught");
			}
			synchronized (OrmmaAdLayout.this) {
				// A detach while expandAd runs is the view being moved, not closed, so it is
				// ignored.
				if (m_Expanding) {
					return;
				}
				if (m_Expanded == null) {
					return;
				}
				// If mm4rmCollapse already set m_Closing, this is the detach it waits for, and the
				// view is still restored.
				if (m_Closing) {
					// ignore
				}
				else {
					m_Closing = true;
					TorrozaLog.v(_ad.getPosition(), "BACK Key");	
				}
			}
			// Posted, so the view is re-added after the detach has finished.
			post(new Runnable() {
				public void run() {
					restoreAdView();
				}});
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		_ormmaView.setBackgroundColor(color);
	}

	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		_ormmaView.setBackgroundResource(resid);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		_ormmaView.setVisibility(visibility);
	}

	private class URLAdLayout extends AdLayout {
		@Override
		public Ad getAd() {
			return _ad;
		}
		@Override
		public View getView() {
			return OrmmaAdLayout.this;
		}
		@Override
		public void destroyWebView() {
			// The web view is destroyed and dropped on the UI thread of the activity that created
			// it.
			Activity activity = (Activity) _ormmaView.mContext;
			activity.runOnUiThread(new Runnable() {
				public void run() { 
					_ormmaView.destroy();
					_ormmaView = null;
				}});
		}
	}

	AdLayout getLayout() {
		return m_Layout;
	}

	public boolean isBlock() {
		return block;
	}

	public boolean isExpanded() {
		return _ormmaView.isExpanded();
	}
	
	private static boolean block;

	public void addDisplayToReport() {
		if( _ad != null ){
			_ad.addDisplayToReport();
		}
	}
}
