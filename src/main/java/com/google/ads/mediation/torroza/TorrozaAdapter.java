/*
 * Connects the Google Mobile Ads mediation SDK to the Torroza ad library for banner and
 * interstitial ads. Each request method stores the mediation listener, copies targeting data from
 * the mediation request into static TorrozaAdManager settings, and then creates the Torroza object
 * with this adapter as its listener. Torroza callbacks are relayed to the stored listener, and
 * each relay checks the listener for null, so callbacks that arrive after destroy are dropped.
 * showInterstitial uses the object created by requestInterstitialAd, so it must come after that
 * request.
 */
package com.google.ads.mediation.torroza;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.MediationBannerAdapter;
import com.google.ads.mediation.MediationBannerListener;
import com.google.ads.mediation.MediationInterstitialAdapter;
import com.google.ads.mediation.MediationInterstitialListener;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaAdView;
import com.torroza.android.TorrozaAdViewListener;
import com.torroza.android.TorrozaInterstitial;
import com.torroza.android.TorrozaInterstitialListener;

import java.util.GregorianCalendar;
import java.util.Set;
import java.util.TimeZone;

/**
* TorrozaAdapter class that implements the method to display banner or interstitial ad
* when requested by the Google Mobile Ads SDK.
*/
public final class TorrozaAdapter implements
    MediationBannerAdapter<TorrozaExtras, TorrozaServerParameters>,
    MediationInterstitialAdapter<TorrozaExtras, TorrozaServerParameters>,
    TorrozaAdViewListener,
    TorrozaInterstitialListener
{
  /**
   * Created by requestBannerAd and handed out by getBannerView; null before the first banner
   * request and after destroy.
   */
  private TorrozaAdView torrozaAdView;
  /**
   * Set only by requestInterstitialAd; showInterstitial dereferences it with no check, so a
   * request must come first.
   */
  private TorrozaInterstitial interstitial;
  /**
   * Target of the banner callbacks; cleared by destroy, after which those callbacks do nothing.
   */
  private MediationBannerListener bannerListener;
  /**
   * Target of the interstitial callbacks; cleared by destroy in the same way as the banner
   * listener.
   */
  private MediationInterstitialListener interstitialListener;
  private String TAG = "Torroza Adapter";

  @Override
  public Class<TorrozaExtras> getAdditionalParametersType() {
    // Names the class the mediation SDK fills with publisher-supplied extras for this network.
    return TorrozaExtras.class;
  }

  @Override
  public Class<TorrozaServerParameters> getServerParametersType() {
    // Names the class the SDK fills from server configuration; both request paths read its
    // position field.
    return TorrozaServerParameters.class;
  }

  //Banner ad methods
  @Override
  public void requestBannerAd(MediationBannerListener listener, Activity activity,
                                        TorrozaServerParameters serverParameters,
                                                 AdSize adSize,
                                                 MediationAdRequest mediationAdRequest,
                                                 TorrozaExtras extras) {
    // Stored before the Torroza view exists, so any callback the load triggers already has a
    // listener to reach.
    bannerListener = listener;

    Log.v(TAG, "Requesting banner ad from Torroza with position: " + serverParameters.position);
    // Targeting is written before the Torroza view is created, which keeps the order the same on
    // both request paths.
    setupCustomParameters(mediationAdRequest);

    // The same static flag is set by both request paths before the Torroza object is created.
    TorrozaAdManager.setIsMediation(true);
    torrozaAdView = new TorrozaAdView(serverParameters.position, activity);
    torrozaAdView.setListener(this);
    torrozaAdView.setRefreshInterval(0);
    torrozaAdView.rollover();
  }

  @Override
  public View getBannerView() {
      // Returns null if no banner has been requested or destroy has run.
      return torrozaAdView;
  }

  @Override
  public void onDismissScreen(TorrozaAdView adView) {
    Log.v(TAG, "Dismissing expanded Torroza ad");

    if(bannerListener != null) bannerListener.onDismissScreen(this);
  }

  @Override
  public void onFailedToReceiveAd(TorrozaAdView adView) {
    Log.v(TAG, "Failed to get an ad from Torroza");

    // Each Torroza banner failure is reported as NETWORK_ERROR, because the callback carries no
    // reason to map from.
    if(bannerListener  != null)
        bannerListener.onFailedToReceiveAd(this,
                                     AdRequest.ErrorCode.NETWORK_ERROR);
  }

  /**
   * Not relayed; the mediation listener hears nothing when the banner hides.
   */
  @Override
  public void onHide(TorrozaAdView adView) {}

  @Override
  public void onPresentScreen(TorrozaAdView adView) {
    Log.v(TAG, "Opening or expanding a Torroza Ad");

    if(bannerListener  != null) bannerListener.onPresentScreen(this);
  }

  @Override
  public void onReceiveAd(TorrozaAdView adView) {
    Log.v(TAG, "Got a banner ad from Torroza");

    if(bannerListener  != null) bannerListener.onReceivedAd(this);
  }

  @Override
  public void onResize(TorrozaAdView adView, int wd, int ht) {
    Log.v(TAG, "Torroza MRAID ad is getting resized. Called App to convey the new size.");

    // A resize is reported as a present-screen event, and the matching close below as a dismiss,
    // so the SDK treats the resized ad as open between the two.
    if(bannerListener  != null) bannerListener.onPresentScreen(this);
  }

  @Override
  public void onResizeClosed(TorrozaAdView adView) {
    Log.v(TAG, "Torroza MRAID resized ad is called for close.");

    if(bannerListener  != null) bannerListener.onDismissScreen(this);
  }
  //Interstitial methods
  @Override
  public void requestInterstitialAd(MediationInterstitialListener listener, Activity activity,
                                              TorrozaServerParameters serverParameters,
                                              MediationAdRequest mediationAdRequest,
                                              TorrozaExtras extras) {
    interstitialListener = listener;

    Log.v(TAG, "Requesting interstitial ad from Torroza with position: " + serverParameters.position);
    setupCustomParameters(mediationAdRequest);

    TorrozaAdManager.setIsMediation(true);
    // This adapter is passed as listener at construction, and there is no separate load call as on
    // the banner path.
    interstitial = new TorrozaInterstitial(serverParameters.position, activity, this);
  }

  /**
   * Writes to static TorrozaAdManager settings, so values persist across requests. A field left
   * unset here keeps whatever an earlier request stored; nothing is cleared.
   */
  private void setupCustomParameters(MediationAdRequest mediationAdRequest) {
      Integer age;

      //add all other parameters based on whether they have been set on the adrequest
      if (mediationAdRequest.getGender() != null) {
          // A gender other than MALE or FEMALE leaves the previously stored gender in place.
          if( mediationAdRequest.getGender().equals(AdRequest.Gender.MALE))
              TorrozaAdManager.setGender(TorrozaAdManager.Gender.Male);
          else if( mediationAdRequest.getGender().equals(AdRequest.Gender.FEMALE))
              TorrozaAdManager.setGender(TorrozaAdManager.Gender.Female);
      }
      if (mediationAdRequest.getBirthday() != null) {
          // The birthday Date becomes a calendar in the device's default time zone.
          GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault());
          calendar.setTime(mediationAdRequest.getBirthday());
          TorrozaAdManager.setBirthday(calendar);
      }
      age = mediationAdRequest.getAgeInYears();
      // An age of zero or below is ignored, so it cannot overwrite an earlier valid age.
      if (age != null && age > 0)
          TorrozaAdManager.setAge(age);

      Set<String> keywordSet = mediationAdRequest.getKeywords();
      if (keywordSet != null && keywordSet.size() > 0) {
          String separator = ", ";
          // Presizes the builder to hold a separator before every keyword.
          int totalLength = separator.length() * keywordSet.size();
          for (String keyword : keywordSet) {
              totalLength += keyword.length();
          }
          StringBuilder builder = new StringBuilder(totalLength);
          for (String keyword : keywordSet) {
              // Keywords join in the set's iteration order, with a separator ahead of each one.
              builder.append(separator).append(keyword);
          }
          // Dropping the leading separator turns ", news, tech" into "news, tech".
          String toSend = builder.substring(separator.length());
          TorrozaAdManager.setKeywords(toSend);
      }
  }

  @Override
  public void showInterstitial() {
    interstitial.display();
  }

  @Override
  public void onInterstitialDismiss(TorrozaInterstitial ad) {
    Log.v(TAG, "Torroza Interstitial Ad is dismissed");

    if(interstitialListener  != null) interstitialListener.onDismissScreen(this);
  }

  @Override
  public void onInterstitialDisplay(TorrozaInterstitial ad) {
    Log.v(TAG, "Torroza Interstitial Ad is shown on the screen");

    if(interstitialListener  != null) interstitialListener.onPresentScreen(this);
  }

  @Override
  public void onInterstitialFailedToReceive(TorrozaInterstitial ad) {
    Log.v(TAG, "Torroza Interstitial failed to load an Ad.");

    if(interstitialListener  != null)
        interstitialListener.onFailedToReceiveAd(this,
                                       AdRequest.ErrorCode.NETWORK_ERROR);
  }

  @Override
  public void onInterstitialReceived(TorrozaInterstitial ad) {
    Log.v(TAG, "Torroza returned a new Interstitial Ad");

    if(interstitialListener != null) interstitialListener.onReceivedAd(this);
  }

  @Override
  public void destroy(){
    // Only drops references; nothing is called on the Torroza objects.
    torrozaAdView = null;
    interstitial = null;
    // With both listeners null, any Torroza callback still in flight hits the null checks and is
    // ignored.
    bannerListener = null;
    interstitialListener = null;
  }
}
