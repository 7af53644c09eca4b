package com.torroza.ormma.view;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torroza.android.TorrozaActivity;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.internal.Ad;
import com.torroza.android.internal.AdWebView;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.ormma.controller.Defines;

import java.io.IOException;

/**
 * A WebView that shows one ORMMA ad. The page starts with the ORMMA bridge shipped beside this
 * class; the bridge's ormma:// commands (expand, close, hide, resize, open) are carried out here
 * and reach the OrmmaViewListener, and the state changes go back to the ad as events.
 */
public class OrmmaView extends AdWebView {

	private static final String TAG = "OrmmaView";

	private static final String STATE_LOADING = "loading";
	private static final String STATE_DEFAULT = "default";
	private static final String STATE_EXPANDED = "expanded";
	private static final String STATE_RESIZED = "resized";
	private static final String STATE_HIDDEN = "hidden";

	private static String s_Bridge;

	public Context mContext;
	private OrmmaViewListener mListener;
	private String mPosition;
	private String mState = STATE_LOADING;
	private boolean mReady;
	private int mDefaultWidth;
	private int mDefaultHeight;

	public interface OrmmaViewListener {
		public boolean onReady();
		public boolean onResize();
		public boolean onResizeClose();
		public boolean onExpand();
		public boolean onExpandClose();
		public boolean onEventFired();
		public void handleRequest(String url);
		public void onFinishedLoading();
		public void onBillableEvent();
		public void onClick();
		public void onHide();
	}

	public OrmmaView(Context context) {
		super(context);
		mContext = context;
		setWebViewClient(new OrmmaWebViewClient());
	}

	/**
	 * Loads the ad's markup after the bridge and, when the app does not allow JavaScript alerts
	 * and prompts, the script that turns them off.
	 */
	public void loadDataFromString(String html) {
		StringBuilder page = new StringBuilder("<script type=\"text/javascript\">").append(getBridge());
		if (!TorrozaAdManager.areJavascriptPromptsAndAlertsAllowed())
			page.append(Ad.getJavascriptPopupBlocker());
		page.append("</script>").append(html);
		loadDataWithBaseURL(TorrozaAdManager.getMediationURL(), page.toString(), "text/html", "utf-8", null);
	}

	public void setListener(OrmmaViewListener listener) {
		mListener = listener;
	}

	/**
	 * The ad's position: its banner's, or the interstitial's.
	 */
	public void setPosition(String position) {
		mPosition = position;
	}

	public boolean isExpanded() {
		return STATE_EXPANDED.equals(mState);
	}

	/**
	 * Empties the page, so nothing of the ad keeps running once it is closed.
	 */
	@Override
	public void clearView() {
		stopLoading();
		loadUrl("about:blank");
	}

	private void command(Uri uri) {
		String command = uri.getHost();
		mListener.handleRequest(uri.toString());
		if ("expand".equals(command)) {
			expand();
		} else if ("close".equals(command)) {
			close();
		} else if ("hide".equals(command)) {
			hide();
		} else if ("resize".equals(command)) {
			try {
				resize(Integer.parseInt(uri.getQueryParameter("width")), Integer.parseInt(uri.getQueryParameter("height")));
			} catch (NumberFormatException e) {
				TorrozaLog.w(TAG, "bad resize " + uri);
			}
		} else if ("open".equals(command)) {
			open(uri.getQueryParameter("url"));
		} else {
			TorrozaLog.w(TAG, "unknown command " + command);
		}
	}

	private void expand() {
		if (!keepDefaultSize())
			return;
		setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setState(STATE_EXPANDED);
		mListener.onExpand();
	}

	/**
	 * The size comes in density-independent pixels.
	 */
	private void resize(int width, int height) {
		if (!keepDefaultSize())
			return;
		float density = getResources().getDisplayMetrics().density;
		setSize((int) (width * density), (int) (height * density));
		setState(STATE_RESIZED);
		fire("\"" + Defines.Events.SIZE_CHANGE + "\"," + width + "," + height);
		mListener.onResize();
	}

	/**
	 * An expanded or resized ad goes back to its default size; an ad in its default state hides.
	 * Called for the ad's ormma.close() and when the host closes it.
	 */
	public void close() {
		if (STATE_EXPANDED.equals(mState) || STATE_RESIZED.equals(mState)) {
			boolean expanded = isExpanded();
			setSize(mDefaultWidth, mDefaultHeight);
			setState(STATE_DEFAULT);
			if (expanded)
				mListener.onExpandClose();
			else
				mListener.onResizeClose();
		} else {
			hide();
		}
	}

	/**
	 * Hides the ad; a TorrozaActivity showing it closes.
	 */
	private void hide() {
		if (!STATE_DEFAULT.equals(mState))
			return;
		setVisibility(View.GONE);
		setState(STATE_HIDDEN);
		mListener.onHide();
		TorrozaActivity.dismissHostOf(this);
	}

	/**
	 * Opens the URL outside the ad. Without a tap just before, the app must allow auto actions for
	 * the position; sms: and tel: links are refused when the app turned those features off. Once
	 * the bridge is ready the open is a billable event.
	 */
	private void open(String url) {
		if (url == null || !TorrozaContext.mayOpen(url, tapped(), mPosition))
			return;
		mListener.onClick();
		if (mReady)
			mListener.onBillableEvent();
		TorrozaContext.launchBrowser(url, mPosition);
	}

	/**
	 * Keeps the size to go back to; false when the ad is neither in its default state nor
	 * resized.
	 */
	private boolean keepDefaultSize() {
		if (STATE_DEFAULT.equals(mState)) {
			ViewGroup.LayoutParams params = getLayoutParams();
			mDefaultWidth = params.width;
			mDefaultHeight = params.height;
			return true;
		}
		return STATE_RESIZED.equals(mState);
	}

	private void setSize(int width, int height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = width;
		params.height = height;
		setLayoutParams(params);
	}

	private void setState(String state) {
		mState = state;
		inject("ormma._setState(\"" + state + "\");");
		fire("\"" + Defines.Events.STATE_CHANGE + "\",\"" + state + "\"");
	}

	private void fire(String eventAndArguments) {
		inject("ormma._fire(" + eventAndArguments + ");");
		mListener.onEventFired();
	}

	private static synchronized String getBridge() {
		if (s_Bridge == null) {
			try {
				s_Bridge = new String(readResource(OrmmaView.class, "ormma.js"), "UTF-8");
			} catch (IOException e) {
				TorrozaLog.e(TAG, "ormma.js not found", e);
				s_Bridge = "";
			}
		}
		return s_Bridge;
	}

	private class OrmmaWebViewClient extends WebViewClient {

		/**
		 * No navigation happens inside the ad: ormma:// URLs are commands, any other URL is
		 * opened outside like ormma.open.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("ormma://"))
				command(Uri.parse(url));
			else
				open(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (!STATE_LOADING.equals(mState))
				return;
			mState = STATE_DEFAULT;
			mListener.onFinishedLoading();
			inject("ormma._ready();");
			mReady = true;
			mListener.onReady();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			TorrozaLog.w(TAG, "WebView error: " + description + " errorCode=" + errorCode + " URL='" + failingUrl + "'");
		}
	}
}
