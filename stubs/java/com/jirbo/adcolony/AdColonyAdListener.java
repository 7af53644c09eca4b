/*
 * Stand-in for AdColony's AdColonyAdListener (AdColony SDK, which can't be had here): told on the
 * main thread when an ad starts playing and when the attempt to show it has ended.
 */
package com.jirbo.adcolony;

public interface AdColonyAdListener {

	void onAdColonyAdStarted(AdColonyAd ad);

	void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
