package org.torroza.sourcekit.mraid;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torroza.android.R;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.internal.Ad;
import com.torroza.android.internal.AdWebView;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.internal.TorrozaLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A WebView that shows one MRAID ad. The ad's request for "mraid.js" is answered with the bridge
 * shipped beside this class; the bridge's mraid:// commands (open, expand, close, resize,
 * useCustomClose) are carried out here and reported to the MRAIDViewListener, and the state,
 * viewability and supported features are pushed back to the bridge.
 */
public class MRAIDView extends AdWebView {

	private static final String TAG = "MRAIDView";

	private static final String STATE_LOADING = "loading";
	private static final String STATE_DEFAULT = "default";
	private static final String STATE_EXPANDED = "expanded";
	private static final String STATE_RESIZED = "resized";
	private static final String STATE_HIDDEN = "hidden";

	private static byte[] s_Bridge;

	private final MRAIDViewListener m_Listener;
	private final String m_Position;
	private final boolean m_Interstitial;
	private String m_State = STATE_LOADING;
	private boolean m_Viewable;
	private boolean m_UseCustomClose;

	/**
	 * @param position     the ad position, for the app's auto action setting
	 * @param interstitial true when the ad fills the screen; it can then neither expand nor resize
	 */
	public MRAIDView(Context context, String position, boolean interstitial, MRAIDViewListener listener) {
		super(context);
		m_Position = position;
		m_Interstitial = interstitial;
		m_Listener = listener;
		setWebViewClient(new MRAIDWebViewClient());
	}

	/**
	 * Loads the ad's markup. When the app does not allow JavaScript alerts and prompts, the page
	 * starts with the script that turns them off.
	 */
	public void loadAd(String baseUrl, String html) {
		if (!TorrozaAdManager.areJavascriptPromptsAndAlertsAllowed())
			html = "<script type=\"text/javascript\">" + Ad.getJavascriptPopupBlocker() + "</script>" + html;
		loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
	}

	/**
	 * Closes what the ad opened: an expanded or resized ad goes back to its default state, an
	 * interstitial is hidden. Called for the ad's mraid.close() and when the host closes it.
	 */
	public void close() {
		if (STATE_EXPANDED.equals(m_State) || STATE_RESIZED.equals(m_State)) {
			setState(STATE_DEFAULT);
			m_Listener.mraidViewClose(this);
		} else if (STATE_DEFAULT.equals(m_State) && m_Interstitial) {
			setState(STATE_HIDDEN);
			m_Listener.mraidViewClose(this);
		} else {
			TorrozaLog.d(TAG, "close ignored in state " + m_State);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateViewable(isShown());
		applyCustomClose();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		updateViewable(false);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		updateViewable(visibility == View.VISIBLE && isShown());
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		updateViewable(isShown());
	}

	private void command(Uri uri) {
		String command = uri.getHost();
		TorrozaLog.d(TAG, "command " + uri);
		if ("open".equals(command)) {
			open(uri.getQueryParameter("url"));
		} else if ("expand".equals(command)) {
			expand(uri.getQueryParameter("useCustomClose"));
		} else if ("close".equals(command)) {
			close();
		} else if ("resize".equals(command)) {
			resize(uri);
		} else if ("useCustomClose".equals(command)) {
			m_UseCustomClose = Boolean.parseBoolean(uri.getQueryParameter("useCustomClose"));
			applyCustomClose();
		} else {
			TorrozaLog.w(TAG, "unknown command " + command);
		}
	}

	/**
	 * Opens the URL outside the ad. Without a tap just before, the app must allow auto actions for
	 * the position; sms: and tel: links are refused when the app turned those features off.
	 */
	private void open(String url) {
		if (url == null || !TorrozaContext.mayOpen(url, tapped(), m_Position))
			return;
		m_Listener.mraidViewClick(this);
		TorrozaContext.launchBrowser(url, m_Position);
	}

	private void expand(String useCustomClose) {
		if (m_Interstitial || !(STATE_DEFAULT.equals(m_State) || STATE_RESIZED.equals(m_State))) {
			fireError("expand is not allowed in state " + m_State, "expand");
			return;
		}
		if (useCustomClose != null)
			m_UseCustomClose = Boolean.parseBoolean(useCustomClose);
		setState(STATE_EXPANDED);
		m_Listener.mraidViewExpand(this);
	}

	private void resize(Uri uri) {
		if (m_Interstitial || !(STATE_DEFAULT.equals(m_State) || STATE_RESIZED.equals(m_State))) {
			fireError("resize is not allowed in state " + m_State, "resize");
			return;
		}
		try {
			int width = Integer.parseInt(uri.getQueryParameter("width"));
			int height = Integer.parseInt(uri.getQueryParameter("height"));
			int offsetX = Integer.parseInt(uri.getQueryParameter("offsetX"));
			int offsetY = Integer.parseInt(uri.getQueryParameter("offsetY"));
			if (m_Listener.mraidViewResize(this, width, height, offsetX, offsetY)) {
				setState(STATE_RESIZED);
				inject("mraid._fire(\"sizeChange\"," + width + "," + height + ");");
			} else {
				fireError("resize refused", "resize");
			}
		} catch (NumberFormatException e) {
			fireError("bad resize properties", "resize");
		}
	}

	/**
	 * The bridge's supports() answers: sms and tel are opened through the system unless the app
	 * turned them off; inline video plays in the page. Other features are not carried out here.
	 */
	private static String supportedFeatures() {
		return "{\"sms\":" + !TorrozaAdManager.IsFeatureSupportNeeded(TorrozaAdManager.FEATURE_NO_SMS)
				+ ",\"tel\":" + !TorrozaAdManager.IsFeatureSupportNeeded(TorrozaAdManager.FEATURE_NO_PHONE)
				+ ",\"inlineVideo\":true}";
	}

	private void setState(String state) {
		m_State = state;
		inject("mraid._setState(\"" + state + "\");");
	}

	private void fireError(String message, String action) {
		TorrozaLog.w(TAG, message);
		inject("mraid._fire(\"error\",\"" + message + "\",\"" + action + "\");");
	}

	/**
	 * Tells the bridge when the ad comes into or goes out of sight, once it is loaded.
	 */
	private void updateViewable(boolean viewable) {
		if (m_State == null || STATE_LOADING.equals(m_State) || viewable == m_Viewable)
			return;
		m_Viewable = viewable;
		inject("mraid._setViewable(" + viewable + ");");
	}

	/**
	 * With a custom close the host's close button stays where it is, clear, so a tap there still
	 * closes.
	 */
	private void applyCustomClose() {
		View close = getRootView().findViewById(R.id.close_button_layout_id);
		if (close != null)
			close.setAlpha(m_UseCustomClose ? 0f : 1f);
	}

	private static synchronized byte[] getBridge() throws IOException {
		if (s_Bridge == null)
			s_Bridge = readResource(MRAIDView.class, "mraid.js");
		return s_Bridge;
	}

	private class MRAIDWebViewClient extends WebViewClient {

		/**
		 * Runs off the UI thread: whatever "mraid.js" the ad names, it gets the bridge.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			if ("mraid.js".equals(Uri.parse(url).getLastPathSegment())) {
				try {
					return new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(getBridge()));
				} catch (IOException e) {
					TorrozaLog.e(TAG, "mraid.js not found", e);
				}
			}
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * No navigation happens inside the ad: mraid:// URLs are commands, any other URL is
		 * opened outside like mraid.open.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("mraid://"))
				command(Uri.parse(url));
			else
				open(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (!STATE_LOADING.equals(m_State))
				return;
			m_State = STATE_DEFAULT;
			m_Viewable = isShown() && getWindowVisibility() == View.VISIBLE;
			inject("mraid._ready(\"" + (m_Interstitial ? "interstitial" : "inline") + "\","
					+ supportedFeatures() + ");" + (m_Viewable ? "mraid._setViewable(true);" : ""));
			m_Listener.mraidViewLoaded(MRAIDView.this);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			TorrozaLog.w(TAG, "WebView error: " + description + " errorCode=" + errorCode + " URL='" + failingUrl + "'");
		}
	}
}
