package com.torroza.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.torroza.android.internal.MraidAdLayout;
import com.torroza.android.internal.OrmmaAdLayout;
import com.torroza.android.internal.TorrozaAdLayout;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.v2.BaseFetcher;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.interstitial.TorrozaInterstitialProvider;

/**
 * The full-screen host. Started with "com.torroza.InterstitialAdPosition" it shows the
 * interstitial queued for that position; with "com.torroza.MM4RM_AdID" the expanded banner
 * parked under that ID. Its Close button, Back and dismiss() close it.
 */
public class TorrozaActivity extends Activity {

	private static final String TAG = "TorrozaActivity";

	private static final int FP = ViewGroup.LayoutParams.MATCH_PARENT;
	private static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

	private String m_Position;
	private Task m_Task;
	private boolean m_Dismissed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		m_Position = intent.getStringExtra("com.torroza.InterstitialAdPosition");
		if (m_Position != null) {
			m_Task = TorrozaInterstitialProvider.display(this, m_Position);
			if (m_Task == null) {
				TorrozaLog.w(TAG, "no interstitial for position " + m_Position);
				finish();
			}
		} else {
			int id = intent.getIntExtra("com.torroza.MM4RM_AdID", -1);
			View view = TorrozaAdLayout.getWebView(id, this);
			if (view == null)
				view = OrmmaAdLayout.getWebView(id, this);
			if (view == null)
				view = MraidAdLayout.getWebView(id, this);
			if (view != null) {
				setInterstitialContentView(view);
			} else {
				TorrozaLog.w(TAG, "no expanded ad with ID " + id);
				finish();
			}
		}
	}

	/**
	 * Shows the view full screen with a Close button above it. An ORMMA layout builds its web
	 * view only now, with this activity as its context.
	 */
	public void setInterstitialContentView(View view) {
		if (view instanceof OrmmaAdLayout)
			((OrmmaAdLayout) view).initForInterstitial(this);

		RelativeLayout modal = new RelativeLayout(this);
		modal.setId(R.id.modal_container_layout_id);
		modal.setBackgroundColor(Color.BLACK);

		RelativeLayout adContainer = new RelativeLayout(this);
		adContainer.setId(R.id.ad_container_layout_id);
		adContainer.addView(view, new RelativeLayout.LayoutParams(FP, FP));
		modal.addView(adContainer, new RelativeLayout.LayoutParams(FP, FP));

		Button close = new Button(this);
		close.setId(R.id.close_button_layout_id);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(WC, WC);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		modal.addView(close, params);

		setContentView(modal);
	}

	/**
	 * Dismisses the TorrozaActivity showing the view, if any: the one that is the context of the
	 * view or of a container above it.
	 */
	public static void dismissHostOf(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getContext() instanceof TorrozaActivity) {
				((TorrozaActivity) v.getContext()).dismiss();
				return;
			}
		}
	}

	/**
	 * Closes this activity once. For an interstitial the ad is cleared and the fetcher told, so the
	 * app's listener gets onInterstitialDismiss.
	 */
	public void dismiss() {
		if (m_Dismissed)
			return;
		m_Dismissed = true;
		TorrozaLog.d(TAG, "dismiss");
		if (m_Position != null) {
			TorrozaInterstitialProvider.dismiss(m_Position);
			Handler handler = m_Task != null ? m_Task.handler : null;
			if (handler != null)
				handler.sendMessage(handler.obtainMessage(BaseFetcher.MESSAGE_DISMISS, m_Task));
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		dismiss();
	}
}
