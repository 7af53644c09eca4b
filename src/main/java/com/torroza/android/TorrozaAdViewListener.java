package com.torroza.android;

/**
 * Listener interface to receive ad events.
 */
public interface TorrozaAdViewListener
{
    /**
     * Notice that an ad was received and is about to be shown.
     * 
     * @param adView
     *            TorrozaAdView for ad.
     */
    public void onReceiveAd(TorrozaAdView adView);

    /**
     * Notice that no ads are available or for a server error.
     * 
     * @param adView
     *            TorrozaAdView for ad.
     */
    public void onFailedToReceiveAd(TorrozaAdView adView);

    /**
     * Notice that the full screen Ad is about to present onto the screen
     * 
     * @param adView
     *            TorrozaAdView for ad.
     */
    public void onPresentScreen(TorrozaAdView adView);

    /**
     * Notice that the full screen Ad was closed and user will return to application
     * 
     * @param adView
     *            TorrozaAdView for ad.
     */
    public void onDismissScreen(TorrozaAdView adView);
    
    /**
     * Notice that the ad view was hidden.
     * @param adView
     */
    public void onHide(TorrozaAdView adView);
    
    /**
     * Notice that ad was resized to a new width and height.
     * @param adView TorrozaAdView for ad.
     * @param width new width
     * @param height new height
     */
    public void onResize(TorrozaAdView adView, int width, int height);
    
    /**
     * Notice that resize expandable ad was closed and back to 
     * normal state.
     * 
     * @param adView
     *            TorrozaAdView for ad.
     */
    public void onResizeClosed(TorrozaAdView adView);
}
