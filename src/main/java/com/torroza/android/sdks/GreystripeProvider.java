/*
 * Drives Greystripe banners entirely through reflection. The constructor resolves the SDK classes,
 * the banner constructor and the needed methods once and keeps them in fields. It sets
 * isSdkInitialized only if all of that and a version call succeed; otherwise it logs the failure.
 * createAdView optionally pushes the current location, builds the banner view and registers a
 * dynamic proxy of the SDK's listener interface whose handler maps callback names to this
 * provider's events. loadAdView starts a fetch through refresh, and cancel unregisters the proxy,
 * so each step depends on fields filled by the ones before it.
 */
package com.torroza.android.sdks;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.view.View;

import com.torroza.android.TorrozaAdManager;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.sdkmanager.SDKProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 *  Integration provider of Greystripe banners, reached only through reflection, so this library
 *  runs whether or not the Greystripe jar is present.
 */
public final class GreystripeProvider extends SDKProvider
{
    private final static String TAG = "GreystripeProvider";

    private Class<?> GSSdkInfoClass;
    private Method getVersionMethod;
    private Method updateLocationMethod;

    private Class<?> GSAdListenerClass;

    // com.greystripe.sdk.GSMobileBannerAdView
    private Class<?> GSMobileBannerAdViewClass;
    private Constructor<?> GSMobileBannerAdViewConstructor;
    private Method addListenerMethod;
    private Method removeListenerMethod;
    private Method refreshMethod;

    private View gsAdView;
    private Object gsAdListenerProxy;

    public GreystripeProvider(final Context context, final Handler handler)
    {
        super(context, handler);

        TorrozaLog.d(TAG, "entering constructor");

        // isSdkInitialized is set only after every lookup and the version call have succeeded.
        try
        {
            GSSdkInfoClass = Class.forName("com.greystripe.sdk.GSSdkInfo");
            getVersionMethod = GSSdkInfoClass.getDeclaredMethod("getVersion");
            // Looked up on the info class and later invoked with a null target, so it is used as a
            // static method.
            updateLocationMethod = GSSdkInfoClass.getDeclaredMethod("updateLocation", Location.class);

            // Must be resolved before the add and remove listener lookups below, which take it as
            // their parameter type.
            GSAdListenerClass = Class.forName("com.greystripe.sdk.GSAdListener");

            GSMobileBannerAdViewClass = Class.forName("com.greystripe.sdk.GSMobileBannerAdView");
            // Matches the public constructor taking a Context and the id string passed to
            // createAdView.
            GSMobileBannerAdViewConstructor = GSMobileBannerAdViewClass.getConstructor(Context.class, String.class);
            addListenerMethod = GSMobileBannerAdViewClass.getMethod("addListener", GSAdListenerClass);
            removeListenerMethod = GSMobileBannerAdViewClass.getMethod("removeListener", GSAdListenerClass);
            refreshMethod = GSMobileBannerAdViewClass.getMethod("refresh");

            // The version only feeds the log line, but the call also proves the SDK can be invoked
            // before the flag is set.
            String version = (String) getVersionMethod.invoke(null);
            isSdkInitialized = true;
            TorrozaLog.d(TAG, "SDK is initialized using Greystripe version " + version);
        }
        catch (final Exception e)
        {
            TorrozaLog.e(TAG, "Failed to initialize Greystripe SDK.");
            TorrozaLog.e(TAG, "Make sure that the Greystripe SDK JAR is in your classpath.");
            TorrozaLog.e(TAG, "Failed here:", e);
        }
    }

    @Override
    protected View createAdView(int adWidth, int adHeight, final String appId)
    {
        gsAdView = null;

        try
        {
            // Location is pushed only when the app has set up location awareness.
            if (TorrozaAdManager.getLocationAwareness() != null)
            {
                // update location for more precise targeting
                Location location = TorrozaAdManager.getLocationAwareness().getLocation();
                updateLocationMethod.invoke(null, location);
            }

            // Any exception from the reflective calls in this block, including one raised inside
            // the SDK, lands in the catch and yields a null view.
            gsAdView = (View) GSMobileBannerAdViewConstructor.newInstance(context, appId);
            // The proxy uses the listener interface's own class loader, and its handler is an
            // inner class, so every callback reaches this provider's fire methods.
            gsAdListenerProxy = Proxy.newProxyInstance(GSAdListenerClass.getClassLoader(), new Class[] { GSAdListenerClass }, new GSAdListenerHandler());
            addListenerMethod.invoke(gsAdView, gsAdListenerProxy);
        }
        catch (final Exception e)
        {
            TorrozaLog.e(TAG, "createAdView:", e);
            // Reset so that a view built before a later step failed is never returned.
            gsAdView = null;
        }

        return gsAdView;
    }

    @Override
    protected void loadAdView()
    {
        try
        {
            // A null view left by a failed createAdView makes this instance call throw, which is
            // reported as a failed ad below.
            refreshMethod.invoke(gsAdView);
        }
        catch (final Exception e)
        {
            TorrozaLog.e(TAG, "loadAdView:", e);
            fireAdFailed(this);
        }
    }

    @Override
    protected View getAdView()
    {
        return gsAdView;
    }

    @Override
    protected void cancel()
    {
        // The base cancel runs first; unregistering the listener afterwards is best effort.
        super.cancel();
        try
        {
            // Both are needed for removeListener; either is null when createAdView never got that
            // far.
            if (gsAdView != null && gsAdListenerProxy != null)
            {
                removeListenerMethod.invoke(gsAdView, gsAdListenerProxy);
            }
        }
        catch (final Exception e)
        {
            // Only logged, so a failing removeListener does not stop the cancel.
            TorrozaLog.w(TAG, "cancel failed " + e);
        }
    }

    /**
     * Greystripe events, dispatched by method name.
     */
    private class GSAdListenerHandler implements InvocationHandler
    {
        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable
        {
            // Callbacks are matched by method name, because the listener interface is known only
            // at run time.
            String name = method.getName();
            TorrozaLog.d(TAG, "proxy --> " + name);
            if (name.equals("onFetchedAd"))
            {
                fireAdReceived(GreystripeProvider.this);
            }
            else if (name.equals("onFailedToFetchAd"))
            {
                fireAdFailed(GreystripeProvider.this);
            }
            else if (name.equals("onAdClickthrough"))
            {
                fireLeaveApp(GreystripeProvider.this);
            }
            else if (name.equals("onAdExpansion"))
            {
                fireFullScreen(GreystripeProvider.this);
            }
            else if (name.equals("onAdCollapse") || name.equals("onAdDismissal"))
            {
                // Collapse and dismissal both end the full-screen state, so both report a dismiss.
                fireDismissScreen(GreystripeProvider.this);
            }
            // Each callback gets null back; names not matched above are only logged.
            return null;
        }
    }
}
