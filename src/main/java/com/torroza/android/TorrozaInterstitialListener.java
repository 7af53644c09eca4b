package com.torroza.android;

/**
 * Each callback passes the TorrozaInterstitial that raised it, so one listener can serve several
 * positions. With auto display on, onInterstitialReceived comes before onInterstitialDisplay.
 */
public interface TorrozaInterstitialListener {
    /**
     *	Notification that the interstitial has been fetched.  If you are using auto display you can use this as an
     *	indication to remove any progress indicators you may have.
     */
	public void onInterstitialReceived(TorrozaInterstitial inter);
    /**
     *	Notification that the interstitial was unable to be fetched, this could mean that no ads should be shown or an error occurred - either way you can remove
     *  progress indicators (if they were displayed and are still there) and move on.
     */
	public void onInterstitialFailedToReceive(TorrozaInterstitial inter);
    /**
     *	Notification that the interstitial is being displayed - users of this class should appropriately pause and save the state so they can resume when
     *  they get the dismiss notification.
     */
	public void onInterstitialDisplay(TorrozaInterstitial inter);
    /**
     *	Notification that the interstitial has been dismissed or closed.  Clients of this class should resume video or reload AND save state info so
     *  the state can be restored when onInterstitialDisplay is called.
     */
	public void onInterstitialDismiss(TorrozaInterstitial inter);
}
