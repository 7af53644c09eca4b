/*
 * Stand-in for InMobi's IMAdListener (InMobi ad SDK, which can't be had here): the events of an
 * IMAdView banner, called on the main thread.
 */
package com.inmobi.androidsdk;

public interface IMAdListener {

	void onAdRequestCompleted(IMAdView adView);

	void onAdRequestFailed(IMAdView adView);

	void onLeaveApplication(IMAdView adView);
}
