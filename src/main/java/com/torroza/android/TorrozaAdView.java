package com.torroza.android;

import android.app.Activity;
import android.widget.RelativeLayout;

public class TorrozaAdView extends RelativeLayout {
	public TorrozaAdView(String position, Activity activity) { super(activity); throw new UnsupportedOperationException("TODO"); }
	public void setListener(TorrozaAdViewListener listener) { throw new UnsupportedOperationException("TODO"); }
	public TorrozaAdViewListener getListener() { throw new UnsupportedOperationException("TODO"); }
	public void setRefreshInterval(int refreshInterval) { throw new UnsupportedOperationException("TODO"); }
	public void rollover() { throw new UnsupportedOperationException("TODO"); }
	public void onDisplay() { throw new UnsupportedOperationException("TODO"); }
	public boolean readyToReport() { throw new UnsupportedOperationException("TODO"); }
}
