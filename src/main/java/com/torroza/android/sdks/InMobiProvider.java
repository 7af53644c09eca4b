/*
 * Connects the ad manager to the InMobi SDK entirely through reflection, so this class refers to
 * no InMobi type at compile time. The constructor looks up the SDK's classes, constructors and
 * methods, and sets isSdkInitialized only after every lookup and the version call succeed.
 * createAdView maps the requested size to an InMobi unit code, builds the view, attaches a
 * dynamic-proxy listener and turns off auto refresh. loadAdView then builds a new request from
 * TorrozaAdManager's targeting values and asks the view to load it. The proxy turns SDK callbacks
 * into the base class's fire* events, and cancel detaches it.
 */
package com.torroza.android.sdks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.view.View;

import com.torroza.android.DeviceLocation;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.sdkmanager.SDKProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 *  Integration provider of InMobi SDK.
 */
@SuppressWarnings({ "unused", "deprecation" })
public final class InMobiProvider extends SDKProvider
{
    private final static String TAG = "InMobiProvider";

    // InMobi ad unit codes passed to the IMAdView constructor; getInMobiSize returns one of these
    // or -1.
    private final static int INMOBI_AD_UNIT_300X250 = 10;
    private final static int INMOBI_AD_UNIT_728X90 = 11;
    private final static int INMOBI_AD_UNIT_468X60 = 12;
    private final static int INMOBI_AD_UNIT_120X600 = 13;
    private final static int INMOBI_AD_UNIT_320X50 = 15;
    // Passed to setRefreshInterval so the SDK does not reload ads on its own timer.
    private final static int REFRESH_INTERVAL_OFF = -1;

    // Set by createAdView and used as the receiver by loadAdView and cancel, so those calls need a
    // view created first.
    private View imAdView;
    // Replaced by a fresh request on every loadAdView call.
    private Object imAdRequest;

    private Class<?> IMCommonUtilClass;
    private Method getReleaseVersionMethod;

    private Class<?> IMAdRequestEthnicityTypeClass;
    private Method valueOfEthnicityMethod;

    private Class<?> IMAdRequestGenderTypeClass;
    private Method valueOfGenderMethod;

    // com.inmobi.androidsdk.IMAdRequest
    private Class<?> IMAdRequestClass;
    private Constructor<?> IMAdRequestConstructor;
    private Method setAgeMethod;
    private Method setAreaCodeMethod;
    private Method setCurrentLocationMethod;
    private Method setDateOfBirthMethod;
    private Method setEthnicityMethod;
    private Method setGenderMethod;
    private Method setIncomeMethod;
    private Method setInterestsMethod;
    private Method setLocationWithCityStateCountryMethod;
    private Method setPostalCodeMethod;
    private Method setRequestParamsMethod;

    private Class<?> IMAdListenerClass;

    // com.inmobi.androidsdk.IMAdView
    private Class<?> IMAdViewClass;
    private Constructor<?> IMAdViewConstructor;
    private Method loadNewAdMethod;
    private Method setIMAdListenerMethod;
    private Method setRefreshIntervalMethod;

    /**
     * Constructs InMobiProvider.<br> At first checks the InMobi class.<br> Based on this, constructs needed reflection fields.
     *
     * @param context
     *            Our current context.
     * @param handler
     *            Reference to the ad manager's handler.
     */
    public InMobiProvider(final Context context, final Handler handler)
    {
        super(context, handler);

        TorrozaLog.d(TAG, "entering constructor");

        // All lookups share one try block, so any missing class or method stops at that point and
        // leaves isSdkInitialized untouched.
        try
        {
            IMCommonUtilClass = Class.forName("com.inmobi.commons.IMCommonUtil");
            getReleaseVersionMethod = IMCommonUtilClass.getDeclaredMethod("getReleaseVersion");

            // The two nested enum classes must be loaded before IMAdRequest's setEthnicity and
            // setGender lookups, which take them as parameter types.
            IMAdRequestEthnicityTypeClass = Class.forName("com.inmobi.androidsdk.IMAdRequest$EthnicityType");
            valueOfEthnicityMethod = IMAdRequestEthnicityTypeClass.getDeclaredMethod("valueOf", String.class);
            IMAdRequestGenderTypeClass = Class.forName("com.inmobi.androidsdk.IMAdRequest$GenderType");
            valueOfGenderMethod = IMAdRequestGenderTypeClass.getDeclaredMethod("valueOf", String.class);

            IMAdRequestClass = Class.forName("com.inmobi.androidsdk.IMAdRequest");
            IMAdRequestConstructor = IMAdRequestClass.getConstructor();
            setAgeMethod = IMAdRequestClass.getDeclaredMethod("setAge", int.class);
            setAreaCodeMethod = IMAdRequestClass.getDeclaredMethod("setAreaCode", String.class);
            setCurrentLocationMethod = IMAdRequestClass.getDeclaredMethod("setCurrentLocation", android.location.Location.class);
            setDateOfBirthMethod = IMAdRequestClass.getDeclaredMethod("setDateOfBirth", Calendar.class);
            setEthnicityMethod = IMAdRequestClass.getDeclaredMethod("setEthnicity", IMAdRequestEthnicityTypeClass);
            setGenderMethod = IMAdRequestClass.getDeclaredMethod("setGender", IMAdRequestGenderTypeClass);
            setIncomeMethod = IMAdRequestClass.getDeclaredMethod("setIncome", int.class);
            setInterestsMethod = IMAdRequestClass.getDeclaredMethod("setInterests", String.class);
            setLocationWithCityStateCountryMethod = IMAdRequestClass.getDeclaredMethod("setLocationWithCityStateCountry", new Class[] { String.class, String.class, String.class });
            setPostalCodeMethod = IMAdRequestClass.getDeclaredMethod("setPostalCode", String.class);
            setRequestParamsMethod = IMAdRequestClass.getDeclaredMethod("setRequestParams", new Class[] { Map.class });

            IMAdListenerClass = Class.forName("com.inmobi.androidsdk.IMAdListener");

            IMAdViewClass = Class.forName("com.inmobi.androidsdk.IMAdView");
            // The SDK constructor takes an Activity, the unit code and the placement id;
            // createAdView passes the provider's context, so at runtime that context must be an
            // Activity, or newInstance throws IllegalArgumentException, which is logged, and
            // createAdView returns null.
            IMAdViewConstructor = IMAdViewClass.getConstructor(Activity.class, int.class, String.class);
            loadNewAdMethod = IMAdViewClass.getDeclaredMethod("loadNewAd", IMAdRequestClass);
            setIMAdListenerMethod = IMAdViewClass.getDeclaredMethod("setIMAdListener", IMAdListenerClass);
            setRefreshIntervalMethod = IMAdViewClass.getDeclaredMethod("setRefreshInterval", int.class);

            // A static method, so the receiver is null; the call also checks that the SDK can
            // actually be called before the provider is marked initialized.
            String version = (String) getReleaseVersionMethod.invoke(null);
            isSdkInitialized = true;
            TorrozaLog.d(TAG, "SDK is initialized using InMobi version " + version);
        }
        catch (final Exception e)
        {
            TorrozaLog.e(TAG, "Failed to initialize InMobi SDK.");
            TorrozaLog.e(TAG, "Make sure that the InMobi SDK JAR is in your classpath.");
            TorrozaLog.e(TAG, "Failed here:", e);
        }
    }

    @Override
    protected View createAdView(int adWidth, int adHeight, final String placementId)
    {
        // Cleared first so a failed attempt returns null rather than a view from an earlier call.
        imAdView = null;

        try
        {
            // Only three of the unit codes have a case below; the others and -1 keep the requested
            // dimensions.
            int inMobiSize = getInMobiSize(adWidth, adHeight);

            switch (inMobiSize)
            {
                case INMOBI_AD_UNIT_120X600:
                    adWidth = 120;
                    adHeight = 600;
                    break;
                case INMOBI_AD_UNIT_300X250:
                    adWidth = 300;
                    adHeight = 250;
                    break;
                case INMOBI_AD_UNIT_320X50:
                    adWidth = 320;
                    adHeight = 50;
                    break;
                case -1:
                default :
                    break;
            }

            TorrozaLog.d(TAG, "createBannerView, inMobiSize:" + inMobiSize);

            // Create InMobi ad view
            imAdView = (View) IMAdViewConstructor.newInstance(context, inMobiSize, placementId);

            // All of the next code sets up the InMobi ad view
            if (imAdView != null)
            {
                // Creates the proxy for the InMobi ad listener
                Object imAdListenerProxy = Proxy.newProxyInstance(IMAdListenerClass.getClassLoader(), new Class[] { IMAdListenerClass }, new IMAdListenerHandler());
                // Every listener call the SDK makes on the proxy goes to
                // IMAdListenerHandler.invoke.
                setIMAdListenerMethod.invoke(imAdView, imAdListenerProxy);

                // Auto refresh will be turned off.
                setRefreshIntervalMethod.invoke(imAdView, REFRESH_INTERVAL_OFF);
            }
        }
        catch (final Exception e)
        {
            TorrozaLog.e(TAG, "createBannerView:", e);
            // Also covers the case where the view was built but listener or refresh setup threw,
            // so the caller never gets a half-configured view.
            imAdView = null;
        }

        return imAdView;
    }

    @Override
    protected void loadAdView()
    {
        try
        {
            // The request is rebuilt on each load, so targeting values are read from
            // TorrozaAdManager at load time. If imAdView is null, invoking the instance method
            // throws NullPointerException, which is only logged.
            createIMAdRequest();
            loadNewAdMethod.invoke(imAdView, imAdRequest);
        }
        catch (Exception e)
        {
            TorrozaLog.e(TAG, "loadAdView:", e);
        }
    }

    @Override
    protected View getAdView()
    {
        return imAdView;
    }

    @Override
    protected void cancel()
    {
        try
        {
            // The (Object) cast makes null a single argument; without it, null would be taken as
            // the argument array itself, meaning no arguments, and the call would fail on argument
            // count.
            setIMAdListenerMethod.invoke(imAdView, (Object) null);
        }
        catch (final Exception e)
        {
            TorrozaLog.e(TAG, "loadAd:", e);
        }
    }

    @SuppressLint("DefaultLocale")
    private void createIMAdRequest() throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
        // Each targeting value below is applied only when present; absent ones are simply not set
        // on the request.
        imAdRequest = IMAdRequestConstructor.newInstance();

        int i;
        String s;

        i = TorrozaAdManager.getAge();
        // Zero or negative age, like zero or negative income below, is treated as not provided.
        if (i > 0)
        {
            setAgeMethod.invoke(imAdRequest, Integer.valueOf(i));
        }

        s = TorrozaAdManager.getRequestAreaCode();
        if (s != null)
        {
            setAreaCodeMethod.invoke(imAdRequest, s);
        }

        Location location = null;
        DeviceLocation deviceLocation = TorrozaAdManager.getLocationAwareness();
        if (deviceLocation != null)
        {
            // The Location from DeviceLocation may be null and is passed on unchanged.
            location = TorrozaAdManager.getLocationAwareness().getLocation();
            setCurrentLocationMethod.invoke(imAdRequest, location);
        }

        GregorianCalendar gc = TorrozaAdManager.getBirthday();
        if (gc != null)
        {
            setDateOfBirthMethod.invoke(imAdRequest, gc);
        }

        if (TorrozaAdManager.getEthnicity() != null)
        {
            // Maps the manager's value to an InMobi constant name: a value whose toString is
            // "ASIAN" becomes "asian", then "Eth_Asian"; anything starting with "african" becomes
            // "black", then "Eth_Black". If no constant has that name, valueOf fails, the
            // exception reaches loadAdView's catch, and no ad is loaded.
            String torrozaEthnicity = TorrozaAdManager.getEthnicity().toString().toLowerCase(Locale.getDefault());
            if (torrozaEthnicity.startsWith("african"))
            {
                torrozaEthnicity = "black";
            }
            StringBuilder imEthnicity = new StringBuilder();
            imEthnicity.append("Eth_");
            imEthnicity.append(Character.toUpperCase(torrozaEthnicity.charAt(0)));
            imEthnicity.append(torrozaEthnicity.substring(1));
            Object imEthnicityEnum = valueOfEthnicityMethod.invoke(null, imEthnicity.toString());
            setEthnicityMethod.invoke(imAdRequest, imEthnicityEnum);
        }

        if (TorrozaAdManager.getGender() != null)
        {
            // The gender's text is uppercased and used as the constant name, for example "male"
            // becomes "MALE"; a non-matching name fails the same way as ethnicity.
            String torrozaGender = TorrozaAdManager.getGender().toString().toUpperCase(Locale.getDefault());
            Object imGender = valueOfGenderMethod.invoke(null, torrozaGender);
            setGenderMethod.invoke(imAdRequest, imGender);
        }

        // setIncome
        i = TorrozaAdManager.getHouseholdIncome();
        if (i > 0)
        {
            setIncomeMethod.invoke(imAdRequest, Integer.valueOf(i));
        }

        // setInterests
        s = TorrozaAdManager.getKeywords();
        if (s != null)
        {
            setInterestsMethod.invoke(imAdRequest, s);
        }

        String city = TorrozaAdManager.getCity();
        String state = TorrozaAdManager.getState();
        String country = TorrozaAdManager.getCountryCode();
        // The location is sent if at least one part is non-empty, and null parts become empty
        // strings, so the SDK never receives null: city "Paris", state null and country "FR" are
        // sent as "Paris", "" and "FR".
        if ((city != null && city.length() > 0) || (state != null && state.length() > 0) || (country != null && country.length() > 0))
        {
            if (city == null)
                city = "";
            if (state == null)
                state = "";
            if (country == null)
                country = "";

            setLocationWithCityStateCountryMethod.invoke(imAdRequest, city, state, country);
        }

        // setPostalCode
        s = TorrozaAdManager.getRequestPostalCode();
        if (s != null)
        {
            setPostalCodeMethod.invoke(imAdRequest, s);
        }

        // setRequestParams
        Hashtable<String, String> extrasTable = TorrozaAdManager.getExtraParameters();
        if (extrasTable != null)
        {
            // The entries are copied into a separate HashMap, so the SDK receives its own map
            // rather than the table returned by TorrozaAdManager.
            Map<String, String> inMobiExtras = new HashMap<String, String>();

            // Copies key and value pairs one by one; a Hashtable holds no null keys or values, so
            // none reach the HashMap.
            Iterator<Map.Entry<String, String>> iterator = extrasTable.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, String> entry = iterator.next();

                inMobiExtras.put(entry.getKey(), entry.getValue());
            }

            setRequestParamsMethod.invoke(imAdRequest, inMobiExtras);
        }
    }

    /**
     * Convert sdk ad size to InMobi sizes
     *
     * @param width
     * @param height
     */
    private static int getInMobiSize(final int width, final int height)
    {
        // Tall, narrow slots take the skyscraper first: 160x600 returns 120x600, but 300x600 falls
        // through to the wide checks and returns 300x250.
        if (width >= 120 && width < 300 && height >= 600)
        {
            return INMOBI_AD_UNIT_120X600;
        }
        // At least 320x50
        if (height >= 50 && width >= 320)
        {
            // The checks run in this order, and the first match wins: 800x300 returns 300x250
            // because height 250 or more is tested first; 728x90 reaches the second test and
            // returns 728x90; 728x60 and 500x60 return 468x60; 400x55 returns 320x50.
            if (width >= 320 && height >= 250)
            {
                return INMOBI_AD_UNIT_300X250;
            }
            if (width >= 728 && height >= 90)
            {
                return INMOBI_AD_UNIT_728X90;
            }
            if (width >= 468 && width <= 728 && height >= 60)
            {
                return INMOBI_AD_UNIT_468X60;
            }
            return INMOBI_AD_UNIT_320X50;
        }
        // Anything else narrower than 320 or shorter than 50 yields -1. createAdView passes that
        // value straight to the InMobi constructor.
        return -1;
    }

    // Handles every method invoked on the listener proxy, matching only by method name, so the
    // SDK's argument lists are ignored and any other name returns null without firing an event.
    private class IMAdListenerHandler implements InvocationHandler
    {
        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable
        {
            // Once the SDK is not initialized, callbacks are dropped silently.
            if (!isSdkInitialized)
            {
                return null;
            }

            // Exceptions from the fire* handlers are logged as warnings and not thrown back into
            // the SDK's callback.
            try
            {
                if (method.getName().equals("onAdRequestCompleted"))
                {
                    TorrozaLog.d(TAG, "proxy --> onAdRequestCompleted");
                    // InMobiProvider.this passes the outer provider, not the proxy, so listeners
                    // see which provider produced the event.
                    fireAdReceived(InMobiProvider.this);
                }
                else if (method.getName().equals("onAdRequestFailed"))
                {
                    TorrozaLog.d(TAG, "proxy --> onAdRequestFailed");
                    fireAdFailed(InMobiProvider.this);
                }
                else if (method.getName().equals("onDismissAdScreen"))
                {
                    TorrozaLog.d(TAG, "proxy --> onDismissAdScreen");
                    fireDismissScreen(InMobiProvider.this);
                }
                else if (method.getName().equals("onLeaveApplication"))
                {
                    TorrozaLog.d(TAG, "proxy --> onLeaveApplication");
                    fireLeaveApp(InMobiProvider.this);
                }
                else if (method.getName().equals("onShowAdScreen"))
                {
                    TorrozaLog.d(TAG, "proxy --> onShowAdScreen");
                    fireFullScreen(InMobiProvider.this);
                }
            }
            catch (final Exception e)
            {
                TorrozaLog.w("IMAdListener exception: " + e);
            }
            return null;
        }
    }
}
