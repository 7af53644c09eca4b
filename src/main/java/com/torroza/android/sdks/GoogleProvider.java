package com.torroza.android.sdks;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.torroza.android.sdkmanager.SDKProvider;

public final class GoogleProvider extends SDKProvider {
	public GoogleProvider(Context context, Handler handler) { super(context, handler); throw new UnsupportedOperationException("TODO"); }
	@Override protected View createAdView(int width, int height, String siteId) { throw new UnsupportedOperationException("TODO"); }
	@Override protected void loadAdView() { throw new UnsupportedOperationException("TODO"); }
	@Override protected View getAdView() { throw new UnsupportedOperationException("TODO"); }
}
