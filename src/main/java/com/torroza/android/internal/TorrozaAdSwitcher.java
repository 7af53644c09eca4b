package com.torroza.android.internal;

import android.view.View;

/**
 * TorrozaAdLayout adds itself here each time its page finishes loading.
 */
public interface TorrozaAdSwitcher {
	public boolean animated();
	public void setAnimationType(String animationType);
	public void addAdView(View adView);
	public View removeAdView();
	public View getCurrentView();
}
