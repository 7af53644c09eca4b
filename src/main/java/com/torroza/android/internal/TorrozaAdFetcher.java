package com.torroza.android.internal;

import android.app.Activity;

import com.torroza.android.reports2.AdService2;
import com.torroza.android.rules.AdTag;

public class TorrozaAdFetcher {
	public static void nudgeAllFetchers() { throw new UnsupportedOperationException("TODO"); }
	public static Ad getAd(TorrozaContext context, AdService2 service, Activity activity, String position, AdTag tag, int timeout) { throw new UnsupportedOperationException("TODO"); }
	public void remove(TorrozaContext context) { throw new UnsupportedOperationException("TODO"); }
}
