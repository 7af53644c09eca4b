/*
 * Stand-in for the WebView's renderer, which Robolectric doesn't have: under Robolectric a WebView
 * loads nothing and tells its WebViewClient nothing. With this shadow (@Config(shadows = ...)) a
 * page handed over as data "finishes loading" right after, on the main looper, and the client's
 * onPageFinished comes as a device's WebView would call it. Scripts in the page are not run.
 */
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RenderingWebView extends ShadowWebView {

	@RealObject
	private WebView m_WebView;

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		final String url = baseUrl == null ? "about:blank" : baseUrl;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				WebViewClient client = getWebViewClient();
				if (client != null)
					client.onPageFinished(m_WebView, url);
			}
		});
	}
}
