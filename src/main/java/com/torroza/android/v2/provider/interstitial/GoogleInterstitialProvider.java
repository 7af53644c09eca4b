/*
 * Loads and shows AdMob interstitials through the Google Mobile Ads API directly, running every
 * SDK call on the UI thread of the Activity given to getAd. getAd builds a new InterstitialAd
 * whose listener maps load, failure, open and close events to the provider's fire methods and to
 * the global ad-serving switch. It then loads the ad with targeting taken from buildAdRequest.
 * display shows a loaded ad and records the display, and cancel detaches the listener; both depend
 * on the context stored by a successful getAd.
 */
package com.torroza.android.v2.provider.interstitial;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.torroza.android.DeviceLocation;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.internal.TorrozaGlobalHandler;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.BaseProvider;

import java.util.GregorianCalendar;

/**
 * Google AdMob Interstitial class.
 * 
 */
public class GoogleInterstitialProvider extends BaseProvider implements InterstitialProvider {

    private static final String TAG = "GoogleIntProvider";

    /**
     * The AdMob interstitial object.
     */
    private InterstitialAd interstitialAd;

    /**
     * The application activity context.
     */
    private Context context;

    /**
     * Default constructor.
     */
    public GoogleInterstitialProvider() {
        TorrozaLog.d(TAG, "entering constructor");
        // No reflection lookup is needed because the AdMob classes are linked directly, so the
        // flag is set unconditionally.
        isSdkInitialized = true;
    }

    /**
     * Used to cancel an ad fetch.
     */
    public void cancel() {
        TorrozaLog.d(TAG, "entering cancel");
        // Before any successful getAd the context is null, and only a warning is logged.
        if (!isSdkInitialized || context == null) {
            TorrozaLog.w(TAG, "cancel failed");
        } else {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    // With the listener removed, load and close events of the current ad no longer
                    // reach the fire methods or the serving switch.
                    interstitialAd.setAdListener(null);
                }
            });
        }
    }

    /**
     * Used to get AdMob ad.
     * 
     * @param context application activity context
     * @param task task to configure ad
     */
    public synchronized void getAd(final Context context, final Task task) {
        TorrozaLog.d(TAG, "entering getAd");
        // There is no API-level check here. Context is stored only when the request proceeds, so
        // after a failed call cancel and display keep using the previous one.
        if (!isSdkInitialized || context == null || task == null) {
            fireAdFailed(task);
        } else {
            this.context = context;
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    // The tag's siteId is used as the AdMob ad unit id.
                    String adUnitId = task.adTag.siteId;
                    // Each getAd replaces the InterstitialAd, so a later display shows only the
                    // newest one once it has loaded.
                    interstitialAd = new InterstitialAd(context);
                    interstitialAd.setAdUnitId(adUnitId);
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            TorrozaLog.d(TAG, "onAdLoaded");
                            fireAdReceived(task);
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            TorrozaLog.d(TAG, "onAdFailedToLoad " + errorCode);
                            fireAdFailed(task);
                        }

                        @Override
                        public void onAdOpened() {
                            TorrozaLog.d(TAG, "onAdOpened");
                            // Opening turns global ad serving off; onAdClosed turns it back on and
                            // reports the dismissal.
                            TorrozaGlobalHandler.setGlobalAdServingEnabled(false);
                        }

                        @Override
                        public void onAdClosed() {
                            TorrozaLog.d(TAG, "onAdClosed");
                            TorrozaGlobalHandler.setGlobalAdServingEnabled(true);
                            fireAdDismissed(task);
                        }

                        @Override
                        public void onAdLeftApplication() {
                            // Leaving the application is only logged.
                            TorrozaLog.d(TAG, "onAdLeftApplication");
                        }
                    });
                    // Built at load time, so the latest targeting settings from TorrozaAdManager
                    // are used.
                    AdRequest adRequest = buildAdRequest();
                    interstitialAd.loadAd(adRequest);
                }
            });
        }
    }

    /**
     * Used to create the ad request configuration parameters for AdMob ad.
     * 
     * @return configured AdMob ad request
     */
    public static AdRequest buildAdRequest() {
        // Each targeting value is applied only when it is present, except COPPA, which is set on
        // every request.
        AdRequest.Builder builder = new AdRequest.Builder();

        // Birthday
        GregorianCalendar gc = TorrozaAdManager.getBirthday();
        if (gc != null) {
            builder.setBirthday(gc.getTime());
        }

        // Gender
        com.torroza.android.TorrozaAdManager.Gender torrozaGender = TorrozaAdManager.getGender();
        if (torrozaGender != null) {
            // Male and Female map directly, Other maps to GENDER_UNKNOWN, and a null gender leaves
            // the gender unset.
            switch (torrozaGender) {
                case Male: {
                    builder.setGender(AdRequest.GENDER_MALE);
                    break;
                }
                case Female: {
                    builder.setGender(AdRequest.GENDER_FEMALE);
                    break;
                }
                case Other: {
                    builder.setGender(AdRequest.GENDER_UNKNOWN);
                    break;
                }
            }
        }

        // COPPA
        builder.tagForChildDirectedTreatment(TorrozaAdManager.isCoppaEnabled());

        // Location
        DeviceLocation deviceLocation = TorrozaAdManager.getLocationAwareness();
        Location currentLocation = null;
        if (deviceLocation != null) {
            // Whatever getLocation returns is passed to setLocation as is.
            currentLocation = deviceLocation.getLocation();
            builder.setLocation(currentLocation);
        }

        // Keywords
        String keywordCsv = TorrozaAdManager.getKeywords();
        if (!TextUtils.isEmpty(keywordCsv)) {
            // Keywords are split on commas without trimming, so "news, sports" adds "news" and "
            // sports". Two commas in a row in the middle add an empty keyword, while trailing
            // empty parts are dropped by split.
            String[] keywordArray = keywordCsv.split(",");
            for (String keyword : keywordArray) {
                builder.addKeyword(keyword);
            }
        }

        return builder.build();
    }

    /**
     * Used to trigger AdMob to show an ad.
     */
    public void display(final Task task) {
        TorrozaLog.d(TAG, "entering display");
        // Needs the context from a successful getAd; otherwise it only warns.
        if (!isSdkInitialized || context == null) {
            TorrozaLog.w(TAG, "display failed");
        } else {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    // Shows only a fully loaded ad. If loading is still in progress or has failed,
                    // nothing is shown or reported, and task.displayed is left as it was.
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        // The display event is recorded right after show, not from a listener
                        // callback.
                        ReportManager.addDisplayEvent(task.adService, task);
                        task.displayed = true;
                        TorrozaLog.d(TAG, "displaying...");
                    } else {
                        Log.w(TAG, "interstitial is not ready");
                    }
                }
            });
        }
    }

    @Override
    public String getProviderId() {
        return InterstitialProvider.GOOGLE_PROVIDER_ID;
    }
}
