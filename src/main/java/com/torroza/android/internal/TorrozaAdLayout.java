package com.torroza.android.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.torroza.android.TorrozaActivity;
import com.torroza.android.TorrozaAdManager;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Shows one ad's HTML in a WebView. For MM4RM ads it also moves that WebView into a full-screen
 * layout, which TorrozaActivity claims by ID, and moves it back on collapse.
 */
public class TorrozaAdLayout extends RelativeLayout {

  private TorrozaAd _ad;
	private ADView _webView;
  private boolean m_Finished;
	private boolean m_FixedHeight;

  // Expand the View:
  // Store the original position of the WebView so that we can "shrink"
  // it when we collapse the view.
  private short originalLeft = -1;
  private short originalTop = -1;
  private short originalRight = -1;
  private short originalBottom = -1;
  /**
   * Non-null only while the WebView sits in the full-screen layout. onKeyDown reads it without
   * holding a lock.
   */
  private volatile RelativeLayout m_Expanded = null;
  private boolean m_Expanding;
  private boolean m_Closing;
  private static final int FP = LayoutParams.MATCH_PARENT;

  int m_ID;

  @SuppressLint("SetJavaScriptEnabled")
  public TorrozaAdLayout(TorrozaAd ad, Context context) {
    super(context);

    init(ad, context);
  }

  @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void init(TorrozaAd ad, Context context) {
    _ad = ad;
    _webView = new ADView(context);

    setLayoutParams(_webView, ad.getWidth(), ad.getHeight());
    _webView.setFocusableInTouchMode(false);
    _webView.setVerticalScrollBarEnabled(false);
    _webView.setHorizontalScrollBarEnabled(false);
    _webView.getSettings().setJavaScriptEnabled(true);
    _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    _webView.setWebViewClient(new WebViewClient() {
			  
			@Override
      public void onLoadResource(WebView view, String url) {
        TorrozaLog.v(_ad.getPosition(),"Load resource: " + url);
        super.onLoadResource(view, url);
        // MM4RM commands are honoured only after the first page has finished. Resources fetched
        // during the initial load are ignored.
        if (m_Finished && _ad.isMM4RM()) handleMM4RMCommand(view, url);
      }
				  
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // On the first navigation after a finished load of a non-MM4RM ad, the height is pinned
        // once to the height currently rendered.
        if (m_Finished && !_ad.isMM4RM()) {
        	if(!m_FixedHeight) {
        		m_FixedHeight = true;
        		setLayoutParams(_webView, _ad.getWidth(), view.getHeight());
        	}
        }
        super.onPageStarted(view, url, favicon);
        // Cleared on every page start, so the next onPageFinished hands this layout to the
        // switcher again.
        m_Finished = false;
      }

			@Override
			public boolean shouldOverrideUrlLoading(WebView webview, String url) {
				CookieSyncManager.getInstance().sync();
        // Only non-MM4RM ads report the click here. MM4RM ads report theirs through the
        // mm4rm=click command.
        if (!_ad.isMM4RM()) if (_ad.addClickToReport()) m_Layout.notifyClick();
				TorrozaContext.launchBrowser(url, _ad.getPosition());
				TorrozaLog.v(_ad.getPosition(), "Launch Browser: " + url);
				// Returning true keeps every navigation out of this WebView; the URL always opens
				// in an external browser instead.
				return true;
			}

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
				if(!m_Finished) {
        	TorrozaAdSwitcher switcher = _ad.getSwitcher();
					if(switcher != null) switcher.addAdView(TorrozaAdLayout.this);
				}
        m_Finished = true;
        if (_ad.isMM4RM()) {
          TorrozaLog.v(_ad.getPosition(),"MM4RM: " + url);
          handleMM4RMCommand(view, url);
        }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        TorrozaLog.w(_ad.getPosition(),"WebView error: " + description + " errorCode=" + errorCode + " URL='" + failingUrl + "'");
      }
    });
		
    String baseURL = TorrozaAdManager.getMediationURL();    //need to set a valid url for JS to load as data
    try {
      URL url = new URL(_ad.tag.adRequestUrl);
      String path = url.getPath();
      int idx = path.lastIndexOf('/');
      path = path.substring(0,Math.max(idx,0));
      url = new URL(url.getProtocol(),url.getHost(),url.getPort(),path);
      baseURL = url.toString();
    } catch (MalformedURLException e) {}
		
    _webView.loadDataWithBaseURL(baseURL, _ad.getHtml(), "text/html", "utf-8", null);
    
    
    // setBackgroundColor resolves to the override below, so the WebView is made transparent as
    // well.
    setFocusable(true);
    setClickable(true);
    setBackgroundColor(Color.TRANSPARENT);
    addView(_webView);
  }

  /**
   * MM4RM Expand View:
   * This function takes the current view and creates a new RelativeLayout (fill parent) then adds the WebView to
   * the new layout.
   * Launch MM4RM activity with an ID to send the WebView to the new activity.
   *
   * User can collapse the view (display the collapsed view) by pressing the back key.
   */
  private synchronized void expandAd() {
    // Runs from a posted Runnable, so the state is checked again here. m_Expanding is cleared on
    // both branches.
    if (m_Expanded == null && m_Expanding) {
      removeView(_webView);
      Activity activity = (Activity)getContext();
      m_Expanded = new RelativeLayout(activity);
      setLayoutParams(m_Expanded, FP, FP);
      m_Expanded.addView(_webView);
      setLayoutParams(_webView, FP, FP);
      // Parks the layout until TorrozaActivity claims it through getWebView, using the ID carried
      // in the intent.
      s_List.add(m_Expanded);
      displayMM4RM(_webView);
      m_Expanding = false;
    } else {
      TorrozaLog.v(_ad.getPosition(),"Expand: already expanded");
      m_Expanding = false;
    }
  }

  /**
   * When webView is null, this falls back to the first layout still waiting in s_List. Returns
   * whether an activity was started.
   */
  static boolean displayMM4RM(ADView webView) {
    // Determine webView to display MM4RM with:
    if (webView == null && !s_List.isEmpty()) {
      // Use the first entry
      RelativeLayout v = s_List.get(0);
      if (v != null && v.getChildCount()>0) {
        webView = (ADView)v.getChildAt(0);
      }
    }
    if (webView != null) {
      Activity activity = (Activity)webView.getContext();
      Intent intent = new Intent(activity, TorrozaActivity.class);
      intent.putExtra("com.torroza.MM4RM_AdID", webView.m_ID);
      activity.startActivity(intent);
    }
    return webView != null;
  }

  /**
   * MM4RM Collapse View:
   * Resize the view to it's original dimensions.
   *
   * @param  v the view which should have it's original dimensions restored
   * @return void
   */
  private void restoreSize(View v) {
    v.layout(originalLeft, originalTop, originalRight, originalBottom);
    setLayoutParams(v, originalRight-originalLeft, originalBottom-originalTop);
  }

  /**
   * MM4RM Collapse View:
   * This function removes the WebView from the expanded relative layout, restores the original size of the view, adds
   * it back to the ad's layout.
   */
  private void restoreAdView() {
    // Does nothing when not expanded. m_Closing is cleared last, so collapse requests that arrive
    // during the restore are ignored.
    if (m_Expanded == null) return;
    m_Expanded.removeView(_webView);
    m_Expanded = null;
    restoreSize(_webView);
    addView(_webView);
    forceLayout();
    _ad.mm4rmRestored();
    m_Closing = false;
  }

  /**
   * Common code for setting the layout parameters of a view
   *
   * @param  view the view on which to set the layout params
   * @param  width the width to set
   * @param  height the height to set
   * @return void
   */
  private void setLayoutParams(View view, int width, int height) {
    RelativeLayout.LayoutParams params;
    params = new RelativeLayout.LayoutParams(width,height);
    params.setMargins(0,0,0,0);
    view.setLayoutParams(params);
  }
  
  /**
   * Commands are matched as substrings of the URL. A match at index 0 does not count.
   */
  private void handleMM4RMCommand(WebView view, String url) {
    if (url.indexOf("mm4rm=expand") > 0) {
      // The check and the set happen under one lock, so at most one expand is queued at a time.
      synchronized (this) {
        if (m_Expanding) {
          TorrozaLog.d(_ad.getPosition(),"Expand: already expanding");
          return;
        } else if (m_Expanded != null) {
          TorrozaLog.d(_ad.getPosition(),"Expand: already expanded -- ignore");
          return;
        } else {
          m_Expanding = true;
        }
      }
      TorrozaLog.v(_ad.getPosition(),"Expand");
      // Bounds are captured only on the first expand. Later expands reuse them for restoreSize.
      if (originalRight == -1) {
        originalLeft = (short)view.getLeft();
        originalTop = (short)view.getTop();
        originalRight = (short)view.getRight();
        originalBottom = (short)view.getBottom();
      }
      // Deferred with post, so the WebView is reparented outside the current WebViewClient
      // callback.
      post(new Runnable() {
          public void run() {
            expandAd();
          }
        });
    } else if (url.indexOf("mm4rm=collapse") > 0) {
      mm4rmCollapse();
    } else if (url.indexOf("mm4rm=click") > 0) {
      mm4rmClick();
    }
  }

	private void mm4rmClick() {
    if (_ad.addClickToReport()) m_Layout.notifyClick();
		final String clickUrl = _ad.getMM4RMClick(); 
		// A click URL shorter than 10 characters is ignored.
		if (clickUrl != null && clickUrl.length() >= 10) {
			Thread t = new Thread() {
				public void run() {
					try {
						URL durl = new URL(clickUrl);
            // This setting is static and applies to every HttpURLConnection in the process.
            HttpURLConnection.setFollowRedirects(true); 
						HttpURLConnection conn = (HttpURLConnection) durl.openConnection();
						conn.setConnectTimeout(5000);
						conn.setReadTimeout(5000);
						conn.setRequestProperty("Connection", "close");
						conn.connect();
						conn.setConnectTimeout(30000);
            // The response code is only logged. The body is never read.
            int status = conn.getResponseCode();
						conn.disconnect();
						TorrozaLog.d("MM4RM Click Status = " + status);
					} catch (Exception e) {
						TorrozaLog.d("MM4RM Click URL error: " + e.getMessage());
					}
				}
			};
			t.start();
		}
	}

  /**
   * Close the WebView if it is in expanded state.
   *
   * @return void
   */
  private void mm4rmCollapse() {
    synchronized (this) {
      if (m_Closing) {
        TorrozaLog.d(_ad.getPosition(),"Collapse: already closing");
        return;
      } else if (m_Expanded == null) {
        TorrozaLog.d(_ad.getPosition(),"Collapse: already closed -- ignore");
        return;
      } else {
        m_Closing = true;
      }
    }
    TorrozaLog.v(_ad.getPosition(),"Collapse");
    // Not claimed by TorrozaActivity yet: take it back from the queue at once.
    if (unpark(m_Expanded)) {
      restoreAdView();
      return;
    }
    // Finish the MM4RM intent and close the modal window
    _webView.m_TorrozaActivity.runOnUiThread(new Runnable() {
      public void run() {
        _webView.m_TorrozaActivity.dismiss();
      }
    });
  }


  /**
   * MM4RM Expand & Collapse (MM4RM):
   * The following static list is used to
   * track the expanded layouts of the AdViews.
   *
   * The idea here is to keep a reference to the ADView object so that it can be passed
   * into a new Intent Activity. This Intent Activity will display the expanded ad.
   */
  private static volatile int s_Sequence = 0;
  private static ArrayList<RelativeLayout> s_List = new ArrayList<RelativeLayout>();

  private static synchronized boolean unpark(RelativeLayout v) {
    return s_List.remove(v);
  }

  /**
   * Returns the parked layout whose WebView has this ID, or null. It links the activity and
   * removes the layout from the list, so each layout can be claimed only once. Child 0 of every
   * entry must be an ADView.
   */
  public static synchronized View getWebView(int id, TorrozaActivity activity) {
    View ret = null;
    Iterator<RelativeLayout> it = s_List.iterator();
    while (it.hasNext()) {
      RelativeLayout v = it.next();
      ADView adView = (ADView)v.getChildAt(0);
      if (id == adView.m_ID) {
        ret = v;
        adView.m_TorrozaActivity = activity;
        break;
      }
    }
    if (ret != null) {
      s_List.remove(ret);
    }
    return ret;
  }

  class ADView extends WebView {
    int m_ID;
    TorrozaActivity m_TorrozaActivity;

    public ADView(Context context) {
      super(context);
      m_ID = s_Sequence++;
      clearCache(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back triggers a collapse but is still passed to super, so the key is not consumed.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (m_Expanded != null) {
          // Capture the BACK key to close MM4RM
          TorrozaLog.v(_ad.getPosition(),"BACK key closes MM4RM");
          mm4rmCollapse();
        }
      }
      return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDetachedFromWindow() {
      // Exceptions from super are logged and swallowed so the restore logic below still runs.
      try {
        super.onDetachedFromWindow();
      } catch (Exception e) {
        TorrozaLog.i("onDetachedFromWindow exception caught");
      }

      synchronized (TorrozaAdLayout.this) {
        // A detach during expanding comes from the removeView in expandAd and is ignored. When not
        // expanded, a detach needs no restore.
        if (m_Expanding) return;
        else if (m_Expanded == null) return;
        else if (!m_Closing) {
          m_Closing = true;
          // Reached when the activity closed without a collapse command having set m_Closing
          // first.
          TorrozaLog.v(_ad.getPosition(),"BACK Key");
        }
      }
      // Posted so the WebView is re-added only after this detach callback has returned.
      TorrozaAdLayout.this.post(new Runnable() {
          public void run() {
            TorrozaAdLayout.this.restoreAdView();
          }
        });
    }
  }

  /**
   * This override and the next two mirror the change onto the WebView.
   */
  public void setBackgroundColor(int color) {
    super.setBackgroundColor(color);
    _webView.setBackgroundColor(color);
  }

  public void setBackgroundResource(int res) {
    super.setBackgroundResource(res);
    _webView.setBackgroundResource(res);
  }

  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    _webView.setVisibility(visibility);
  }

	private class URLAdLayout extends AdLayout {
    public Ad getAd() {
      return _ad;
    }
    public View getView() {
      return TorrozaAdLayout.this;
    }
    public void destroyWebView() {
      _webView.destroy();
      _webView = null;
    }
  }
  
  /**
   * Field initialisers run before the constructor body, so m_Layout already exists when init's
   * callbacks call notifyClick.
   */
  private final AdLayout m_Layout = new URLAdLayout(); 	//available to send clicks

  AdLayout getLayout() {
    return m_Layout;
  }
}
