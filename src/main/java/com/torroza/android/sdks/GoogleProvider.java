/*
 * Wraps an AdMob banner AdView for the SDKProvider flow. createAdView builds the view with the
 * requested size and ad unit, and attaches a listener that turns each AdMob callback into the
 * matching fire event for this provider. loadAdView then requests an ad into that view, and
 * getAdView hands it out. All three share the single adView field, so createAdView has to run
 * before the other two, and a later createAdView replaces the earlier view.
 */
package com.torroza.android.sdks;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.sdkmanager.SDKProvider;
import com.torroza.android.v2.provider.interstitial.GoogleInterstitialProvider;

/**
 *  Integration provider of Google AdMob banners.
 */
public final class GoogleProvider extends SDKProvider
{
    private final static String TAG = "GoogleProvider";

    private AdView adView;

    public GoogleProvider(final Context context, final Handler handler)
    {
        super(context, handler);

        TorrozaLog.d(TAG, "entering constructor");
        // The Google SDK is linked directly rather than through reflection, so it is always
        // treated as initialized.
        isSdkInitialized = true;
    }

    @Override
    protected View createAdView(int width, int height, final String adUnitId)
    {
        TorrozaLog.d(TAG, "createAdView " + width + "x" + height);
        // Each call builds a fresh view and overwrites the field, so only the newest view is
        // loaded and returned.
        adView = new AdView(context);
        // The requested width and height become a custom AdSize instead of one of the SDK's fixed
        // banner sizes.
        adView.setAdSize(new AdSize(width, height));
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                TorrozaLog.d(TAG, "onAdLoaded");
                fireAdReceived(GoogleProvider.this);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                TorrozaLog.d(TAG, "onAdFailedToLoad " + errorCode);
                // The error code is only logged; every failure code leads to the same
                // fireAdFailed.
                fireAdFailed(GoogleProvider.this);
            }

            @Override
            public void onAdOpened() {
                TorrozaLog.d(TAG, "onAdOpened");
                // Opening and closing an overlay map to the full-screen and dismiss events, so the
                // host sees them as a pair.
                fireFullScreen(GoogleProvider.this);
            }

            @Override
            public void onAdClosed() {
                TorrozaLog.d(TAG, "onAdClosed");
                fireDismissScreen(GoogleProvider.this);
            }

            @Override
            public void onAdLeftApplication() {
                TorrozaLog.d(TAG, "onAdLeftApplication");
                fireLeaveApp(GoogleProvider.this);
            }
        });
        return adView;
    }

    @Override
    protected void loadAdView()
    {
        // Built at load time, so the latest targeting settings from TorrozaAdManager are used.
        adView.loadAd(GoogleInterstitialProvider.buildAdRequest());
    }

    @Override
    protected View getAdView()
    {
        return adView;
    }
}
