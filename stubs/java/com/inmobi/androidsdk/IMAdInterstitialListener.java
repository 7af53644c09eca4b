/*
 * Stand-in for InMobi's IMAdInterstitialListener (InMobi ad SDK, which can't be had here): the
 * events of an IMAdInterstitial, called on the main thread.
 */
package com.inmobi.androidsdk;

public interface IMAdInterstitialListener {

	void onAdRequestLoaded(IMAdInterstitial ad);

	void onAdRequestFailed(IMAdInterstitial ad);

	void onShowAdScreen(IMAdInterstitial ad);

	void onLeaveApplication(IMAdInterstitial ad);

	void onDismissAdScreen(IMAdInterstitial ad);
}
