/*
 * Stand-in for Greystripe's GSAdListener (Greystripe ad SDK, which can't be had here): the events
 * of a GSFullscreenAd or a GSMobileBannerAdView, called on the main thread.
 */
package com.greystripe.sdk;

public interface GSAdListener {

	void onFetchedAd();

	void onFailedToFetchAd();

	void onAdClickthrough();

	void onAdDismissal();
}
