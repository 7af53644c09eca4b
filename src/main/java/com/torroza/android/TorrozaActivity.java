package com.torroza.android;

import android.app.Activity;
import android.view.View;

public class TorrozaActivity extends Activity {
	public void setInterstitialContentView(View view) { throw new UnsupportedOperationException("TODO"); }
	public void dismiss() { throw new UnsupportedOperationException("TODO"); }
}
