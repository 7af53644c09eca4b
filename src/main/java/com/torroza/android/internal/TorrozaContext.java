/*
 * Device and network helpers shared by the ad code, plus the abstract hooks each ad placement
 * implements. The static helpers read system services through s_Context, so it must be set before
 * any of them runs. Operator name, MCC/MNC and the best last-known location are cached in static
 * fields, the location for two minutes. md5 and sha1 turn strings into hex digests, mayOpen
 * decides whether a navigation is allowed, and launchBrowser hands a URL to the system.
 */
package com.torroza.android.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.View;

import com.torroza.android.TorrozaAdManager;
import com.torroza.android.interstitial.InterstitialLayout;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Instance methods are per-placement hooks (fetch readiness, showing an ad, MM4RM expand and
 * restore, position name); all static fields are shared by every placement in the process.
 */
public abstract class TorrozaContext {

  static private String s_Operator;
  static private HashedIDs hashedIDs;

  /**
   * Every static helper that calls getSystemService dereferences this, so a null here fails with a
   * NullPointerException.
   */
  public static Context s_Context;
  public static volatile String s_UserAgent;

  /**
   * 120000 ms is two minutes, the window in which getCoordinates returns its cached result.
   */
  public static final int CHECK_LOCATION_UPDATE_INTERVAL = 120000; // milliseconds
  public static float s_Dip2Px;

  public static int s_LandscapeWidth;
  public static int s_LandscapeHeight;
  private static long timeLastLocationObtained;
  private static Location lastLocationObtained;
  private static LocationManager locationManager;

  public abstract boolean readyForAdFetch();
  public abstract Activity getActivity();

  /**
   * Default has no handler; subclasses that post work must override it.
   */
  public Handler getHandler() { return null; }

  public abstract void failed();
  public abstract boolean showAd(Ad ad);
  public abstract boolean visible();
  public abstract View getView();
  public abstract void nudgeAdFetcher();

  public abstract boolean mm4rmExpanded(Ad ad);
  public abstract void mm4rmRestored(Ad ad);
  public abstract void SDKAdVisible(boolean isAdVisisble);

  //for reporting
  public void clicked() {}
  public abstract String getPosition();
  public abstract InterstitialLayout interstitialLayout();

  /**
   * The first non-null name is cached for the life of the process and never refreshed when the
   * device switches network.
   */
  public static String getOperator() {
    if (s_Operator == null) {
      TelephonyManager telephonyManager = (TelephonyManager)s_Context.getSystemService(Context.TELEPHONY_SERVICE);
      s_Operator = telephonyManager.getNetworkOperatorName();
    }
    return s_Operator;
  }

  public static String getMccmnc() {
    return getHashedIDs().mccmnc;
  }

  /**
   * Returns 0 when Wi-Fi is connected or connecting and 1 in every other case: no
   * ConnectivityManager, no Wi-Fi info, any other state, or an exception.
   */
  public static int getNetType() {
    try {
      ConnectivityManager connectivityManager = (ConnectivityManager) s_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivityManager == null)
        return 1;

      NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      if (networkInfo == null)
        return 1;

      NetworkInfo.State state = networkInfo.getState();
      if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)
        return 0;

      return 1;
    } catch (final Exception e) {
      TorrozaLog.w("Couldn't detect network type (wifi/mobile)");
      e.printStackTrace();
    }

    return 1;
  }

  /**
   * Built on first use; the MCC/MNC string is read once in the HashedIDs constructor and not
   * updated afterwards.
   */
  private static HashedIDs getHashedIDs() {
    if (hashedIDs == null)
      hashedIDs = new HashedIDs();

    return hashedIDs;
  }

  private static class HashedIDs {
    private HashedIDs() {
      TelephonyManager manager = (TelephonyManager) TorrozaContext.s_Context.getSystemService(Context.TELEPHONY_SERVICE);
      mccmnc = manager.getNetworkOperator();
      TorrozaLog.v("mccmnc=" + mccmnc);
    }

    String mccmnc;
  }

  /**
   * Queries the last known location of every provider, enabled or not, and keeps the one with the
   * lowest accuracy value.
   */
  public static Location getCoordinates() {
    // Reuses the previous result, even a null one, for CHECK_LOCATION_UPDATE_INTERVAL.
    if (timeLastLocationObtained > (System.currentTimeMillis() - CHECK_LOCATION_UPDATE_INTERVAL)) {
      return lastLocationObtained;
    } else {
      TorrozaLog.d("getCoordinates start");
      Location bestResult = null;
      float bestAccuracy = Float.MAX_VALUE;
      long bestTime = Long.MIN_VALUE;
      if (bestResult == null) {
        if (locationManager == null)
          locationManager = (LocationManager) s_Context.getSystemService(Context.LOCATION_SERVICE);

        List<String> matchingProviders = locationManager.getAllProviders();
        for (String provider: matchingProviders) {
          if (provider.equals(LocationManager.GPS_PROVIDER)) {

          } else if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
            
          }  else {
          
          }
          Location location = locationManager.getLastKnownLocation(provider);
          if (location != null) {
            float accuracy = location.getAccuracy();
            long time = location.getTime();

            // GPS fix times ahead of the system clock are shifted back by one day
            if (time > System.currentTimeMillis() && provider.equals(LocationManager.GPS_PROVIDER)) {
              time = time - DateUtils.DAY_IN_MILLIS;
            }

            // Example: GPS reports accuracy 20 and network reports 500, so GPS wins whatever the
            // order. The newer-fix branch only applies while no location has yet reported an
            // accuracy below Float.MAX_VALUE.
            if (accuracy < bestAccuracy) {
              TorrozaLog.d("getCoordinates 1: " + provider);
              bestResult = location;
              bestAccuracy = accuracy;
              bestTime = time;
            } else if (bestAccuracy == Float.MAX_VALUE && time > bestTime){
              TorrozaLog.d("getCoordinates 2: " + provider);
              bestResult = location;
              bestTime = time;
            }
          }
        }
        // The result and its timestamp are stored even when no provider had a location, so a null
        // is also reused for the next two minutes.
        lastLocationObtained = bestResult;
        timeLastLocationObtained = System.currentTimeMillis();
      }


      return bestResult;
    }
  }

  /**
   * Hashes the bytes in the platform default charset and returns null for null or empty input or
   * when the digest algorithm is unavailable.
   */
  static String md5(String input) {
    String ret;
    try {
      if (input != null && input.length()>0) {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(input.getBytes());
        byte[] messageDigest = md.digest();
        StringBuffer hexString = new StringBuffer();
        char[] hex = new char[2];
        for (int i=0; i<messageDigest.length; i++) {
          // Masking with 0xff turns Java's signed byte into 0..255 before conversion; otherwise
          // negative bytes would be sign-extended.
          hexString.append(OrmmaAd.byteToHex(0xff & messageDigest[i], hex));
        }
        ret = hexString.toString();
      } else {
        ret = null;
      }
    } catch (NoSuchAlgorithmException nsl) {
      nsl.printStackTrace();
      ret = null;
    }
    return ret;
  }

  /**
   * Same contract as md5, but with a 20-byte SHA-1 digest instead of MD5's 16 bytes.
   */
  static String sha1(String input) {
    String ret;
    try {
      if (input != null && input.length()>0) {
        MessageDigest sha1md = MessageDigest.getInstance("SHA-1");
        sha1md.update(input.getBytes());
        byte[] messageDigest = sha1md.digest();
        StringBuffer hexString = new StringBuffer();
        char[] hex = new char[2];
        for (int i=0; i<messageDigest.length; i++) {
          hexString.append(OrmmaAd.byteToHex(0xff & messageDigest[i], hex));
        }
        ret = hexString.toString();
      } else {
        ret = null;
      }
    } catch (NoSuchAlgorithmException nsl) {
      nsl.printStackTrace();
      ret = null;
    }
    return ret;
  }

  /**
   * The default grants the lock unconditionally; package subclasses may override it to refuse.
   */
  boolean mm4rmLock(Ad ad) { return true; }

  /**
   * Whether an ad may open the URL: the user tapped just before, or the app allows auto actions
   * for the position; and it is no sms: or tel: link the app turned off.
   */
  public static boolean mayOpen(String strUrl, boolean tapped, String position) {
    // The tap check runs first, so an untapped URL is refused for that reason even when it is also
    // an sms: or tel: link.
    if (!tapped && !TorrozaAdManager.isAutoActionAllowed(position)) {
      TorrozaLog.w(position, "navigation without a tap refused: " + strUrl);
      return false;
    }
    if ((strUrl.startsWith("sms:") && TorrozaAdManager.IsFeatureSupportNeeded(TorrozaAdManager.FEATURE_NO_SMS))
        || (strUrl.startsWith("tel:") && TorrozaAdManager.IsFeatureSupportNeeded(TorrozaAdManager.FEATURE_NO_PHONE))) {
      TorrozaLog.w(position, "feature turned off by the app: " + strUrl);
      return false;
    }
    return true;
  }

  /**
   * Does not call mayOpen itself; callers check first. A null URL does nothing.
   */
  public static void launchBrowser(String strUrl, String position) {
    if (strUrl != null) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
      // NEW_TASK is required because s_Context need not be an Activity, and starting an activity
      // from a non-Activity context without this flag throws.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        s_Context.startActivity(intent);
      } catch(Exception e) {
        // A failure such as no app handling the scheme is logged and swallowed, so the caller gets
        // no signal that nothing opened.
        TorrozaLog.w(position,"Launch browser: " + e.getMessage() + ":" + e.toString());
      }
    }
  }
}
