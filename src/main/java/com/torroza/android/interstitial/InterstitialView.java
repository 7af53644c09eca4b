package com.torroza.android.interstitial;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The full-page view an InterstitialLayout holds and TorrozaActivity shows.
 */
public class InterstitialView extends FrameLayout {

	public InterstitialView(Context context) {
		super(context);
	}
}
