package com.torroza.android.internal;

import android.app.Activity;

import com.torroza.android.reports2.AdService2;

public class MraidAd extends Ad {
	public MraidAd(TorrozaContext context, AdService2 service, boolean expandable) { super(context, service); throw new UnsupportedOperationException("TODO"); }
	@Override
	public int prepare(String html) { throw new UnsupportedOperationException("TODO"); }
	@Override
	public AdLayout getLayout(Activity activity) { throw new UnsupportedOperationException("TODO"); }
}
