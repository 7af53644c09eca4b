/*
 * Callbacks through which a fetcher reports received, failed, shown and dismissed ads.
 */
package com.torroza.android.v2;

public interface AdUpdateListener {
	void onReceivedAd(Task task);
	void onFailedToReceiveAd(Task task);
	void onDisplayScreen();
	void onDismissScreen();
}
