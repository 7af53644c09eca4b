package com.torroza.android.v2.provider.interstitial;

import android.content.Context;

import com.torroza.android.v2.Task;

/**
 * Reports the provider id "VAST", while its getAd, display and cancel methods have empty bodies
 * and do nothing when called.
 */
public class VASTInterstitialProvider implements InterstitialProvider {
	
	@Override
	public synchronized void getAd(Context context, Task task) {
	}

	@Override
	public void display(Task task) {
	}

	@Override
	public void cancel() {
	}

	@Override
	public String getProviderId() {
		return "VAST";
	}
	
}
