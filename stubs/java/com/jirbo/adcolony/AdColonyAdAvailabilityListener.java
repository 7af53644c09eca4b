/*
 * Stand-in for AdColony's AdColonyAdAvailabilityListener (AdColony SDK, which can't be had here):
 * told on the main thread when a zone's ad becomes available or not.
 */
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {

	void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
