/*
 * Stand-in for the Chartboost adapter's listener (com.torroza.middleman, the adapter an app bundles
 * with the Chartboost SDK; neither can be had here): the events of a ChartboostAdapter, called on
 * the main thread.
 */
package com.torroza.middleman;

public interface ChartboostListener {

	void onAdCached();

	void onAdFailed();

	void onAdShown();

	void onAdClicked();

	void onAdClosed();

	void onAdDismissed();
}
