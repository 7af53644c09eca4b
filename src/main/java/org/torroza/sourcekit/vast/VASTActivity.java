/*
 * Plays the ad video named in the intent extras and fires its tracking URLs along the way. The
 * prepared listener starts playback and sends the impression and start URLs the first time only.
 * Completion sends the complete URLs and closes, an error just closes, and a finished tap runs the
 * click-through. The position extra looks up the interstitial's Task in the provider's shared task
 * map; that Task is used both for the click report and for the dismiss message that finish sends.
 * Each non-empty URL list is requested on its own background thread, so the UI thread never waits
 * on a tracking server.
 */
package org.torroza.sourcekit.vast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.v2.BaseFetcher;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.interstitial.TorrozaInterstitialProvider;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The full-screen player VASTPlayer.play starts. It fires the impression and start tracking URLs
 * when the video starts and the complete ones when it ends, then closes; a tap opens the
 * click-through in the browser and counts as a click of the position's interstitial.
 */
public class VASTActivity extends Activity {

	private static final String TAG = "VASTActivity";

	/**
	 * Key of the position string, which is also the key into
	 * TorrozaInterstitialProvider.s_TaskMap.
	 */
	static final String EXTRA_POSITION = "com.torroza.InterstitialAdPosition";
	static final String EXTRA_MEDIA_URL = "org.torroza.sourcekit.vast.MediaUrl";
	static final String EXTRA_CLICK_THROUGH = "org.torroza.sourcekit.vast.ClickThrough";
	static final String EXTRA_IMPRESSIONS = "org.torroza.sourcekit.vast.Impressions";
	static final String EXTRA_START_TRACKING = "org.torroza.sourcekit.vast.StartTracking";
	static final String EXTRA_COMPLETE_TRACKING = "org.torroza.sourcekit.vast.CompleteTracking";
	static final String EXTRA_CLICK_TRACKING = "org.torroza.sourcekit.vast.ClickTracking";

	private VideoView m_Video;
	/**
	 * Set on the first onPrepared, so impressions and start tracking fire once per activity even
	 * if the player is prepared again.
	 */
	private boolean m_Started;
	/**
	 * Null when the map has no entry for the position; every use checks it first.
	 */
	private Task m_Task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		// A position missing from the map leaves m_Task null: the video still plays, but no click
		// report or dismiss message is sent.
		m_Task = TorrozaInterstitialProvider.s_TaskMap.get(intent.getStringExtra(EXTRA_POSITION));

		FrameLayout frame = new FrameLayout(this);
		frame.setBackgroundColor(Color.BLACK);
		m_Video = new VideoView(this);
		frame.addView(m_Video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		m_Video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// Playback restarts on every prepare, while the tracking below is guarded by
				// m_Started.
				m_Video.start();
				if (!m_Started) {
					m_Started = true;
					fire(intent.getStringArrayListExtra(EXTRA_IMPRESSIONS));
					fire(intent.getStringArrayListExtra(EXTRA_START_TRACKING));
				}
			}
		});
		m_Video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				fire(intent.getStringArrayListExtra(EXTRA_COMPLETE_TRACKING));
				finish();
			}
		});
		m_Video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				TorrozaLog.w(TAG, "video error " + what + "/" + extra);
				finish();
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own.
				return true;
			}
		});
		m_Video.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
					clickThrough(intent);
				// Every event is consumed, including ACTION_DOWN, so the matching ACTION_UP is
				// delivered; acting only on the up means one tap is one click.
				return true;
			}
		});

		// Setting the URI starts asynchronous preparation; playback begins in the prepared
		// listener.
		m_Video.setVideoURI(Uri.parse(intent.getStringExtra(EXTRA_MEDIA_URL)));
		setContentView(frame);
	}

	private void clickThrough(Intent intent) {
		String url = intent.getStringExtra(EXTRA_CLICK_THROUGH);
		// Without a click-through URL a tap does nothing: no click tracking, no click report, no
		// browser.
		if (url == null || url.length() == 0)
			return;
		fire(intent.getStringArrayListExtra(EXTRA_CLICK_TRACKING));
		// The click report needs the position's Task; the tracking URLs above fire even without
		// it.
		if (m_Task != null)
			ReportManager.addClickEvent(m_Task.adService, m_Task);
		TorrozaContext.launchBrowser(url, TAG);
	}

	/**
	 * The player closes (video end, error, Back): the interstitial's fetcher is told once, so the
	 * app's listener gets onInterstitialDismiss.
	 */
	@Override
	public void finish() {
		// isFinishing turns true after the first finish, so a second close (completion followed by
		// Back, say) sends no second dismiss; the message carries the Task as its object.
		if (!isFinishing() && m_Task != null && m_Task.handler != null) {
			m_Task.handler.sendMessage(m_Task.handler.obtainMessage(BaseFetcher.MESSAGE_DISMISS, m_Task));
		}
		super.finish();
	}

	/**
	 * Requests each tracking URL once, off the UI thread; the answer is only logged.
	 */
	private static void fire(final ArrayList<String> urls) {
		// A null or empty list starts no thread.
		if (urls == null || urls.isEmpty())
			return;
		new Thread(new Runnable() {
			public void run() {
				// URLs are requested one after another; the catch sits inside the loop, so a
				// failing URL does not stop the rest.
				for (String url : urls) {
					try {
						HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
						conn.setConnectTimeout(5000);
						conn.setReadTimeout(5000);
						conn.setRequestProperty("Connection", "close");
						// getResponseCode sends the request and waits for the status; the body is
						// never read.
						TorrozaLog.d(TAG, "tracking " + url + " status " + conn.getResponseCode());
						conn.disconnect();
					} catch (Exception e) {
						TorrozaLog.d(TAG, "tracking URL error: " + e.getMessage());
					}
				}
			}
		}, "VASTTracking").start();
	}
}
