package com.example.torrozademo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaAdView;
import com.torroza.android.TorrozaAdViewListener;
import com.torroza.android.TorrozaInterstitial;
import com.torroza.android.TorrozaInterstitialListener;

/**
 * A small app using the SDK: a banner at the top of its screen and an interstitial shown as soon
 * as it is received. The mediation URL comes with the launch intent (the stand-in server on this
 * machine); each listener callback is printed.
 */
public class DemoActivity extends Activity implements TorrozaAdViewListener, TorrozaInterstitialListener {

	public static final String EXTRA_MEDIATION_URL = "mediationUrl";
	public static final String DCN = "demo";

	/** The callbacks printed so far. */
	public static final List<String> EVENTS = new ArrayList<String>();

	private LinearLayout m_Layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TorrozaAdManager.setDCN(DCN);
		TorrozaAdManager.setMediationURL(getIntent().getStringExtra(EXTRA_MEDIATION_URL));
		TorrozaAdManager.setApplicationName("Torroza demo");
		TorrozaAdManager.init(this);

		m_Layout = new LinearLayout(this);
		m_Layout.setOrientation(LinearLayout.VERTICAL);
		TorrozaAdView banner = new TorrozaAdView("demo_banner", this);
		banner.setListener(this);
		m_Layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (50 * getResources().getDisplayMetrics().density)));
		setContentView(m_Layout);

		new TorrozaInterstitial("demo_interstitial", this, this);
	}

	/** Where a host puts the views it shows in this app (the mediation banner). */
	public LinearLayout getLayout() {
		return m_Layout;
	}

	@Override
	protected void onPause() {
		super.onPause();
		TorrozaAdManager.pauseTorrozaSDK();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TorrozaAdManager.resumeTorrozaSDK();
	}

	private static void print(String event) {
		EVENTS.add(event);
		System.out.println("[app] " + event);
	}

	public void onReceiveAd(TorrozaAdView adView) { print("banner onReceiveAd"); }
	public void onFailedToReceiveAd(TorrozaAdView adView) { print("banner onFailedToReceiveAd"); }
	public void onPresentScreen(TorrozaAdView adView) { print("banner onPresentScreen"); }
	public void onDismissScreen(TorrozaAdView adView) { print("banner onDismissScreen"); }
	public void onHide(TorrozaAdView adView) { print("banner onHide"); }
	public void onResize(TorrozaAdView adView, int width, int height) { print("banner onResize " + width + "x" + height); }
	public void onResizeClosed(TorrozaAdView adView) { print("banner onResizeClosed"); }

	public void onInterstitialReceived(TorrozaInterstitial inter) {
		print("interstitial onInterstitialReceived");
		inter.display();
	}
	public void onInterstitialFailedToReceive(TorrozaInterstitial inter) { print("interstitial onInterstitialFailedToReceive"); }
	public void onInterstitialDisplay(TorrozaInterstitial inter) { print("interstitial onInterstitialDisplay"); }
	public void onInterstitialDismiss(TorrozaInterstitial inter) { print("interstitial onInterstitialDismiss"); }
}
