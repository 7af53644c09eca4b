/*
 * Adapts the AdColony video SDK to the interstitial provider contract by reaching it only through
 * reflection, so the provider still constructs when the SDK classes are missing and then fails
 * each request. The constructor resolves the classes, methods and video-ad constructor once. getAd
 * configures the SDK on its first call, registers a dynamic proxy as the availability listener and
 * checks the zone status. display then builds a video ad bound to a second proxy. Both proxies
 * read the shared context and task fields under the provider's lock, so getAd must run before
 * display or any callback.
 */
package com.torroza.android.v2.provider.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.torroza.android.internal.TorrozaGlobalHandler;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.BaseProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * AdColony Interstitial.
 * 
 */
public final class AdColonyInterstitialProvider extends BaseProvider implements InterstitialProvider {
    private static final String TAG = "AdColonyProvider";

    Class<?> AdColonyAdAvailabilityListenerClass;

    Class<?> AdColonyAdListenerClass;

    Class<?> AdColonyVideoAdClass;

    Class<?> AdColonyAdClass;

    /**
     * Takes the zone id string; display creates one new video ad through it on every call.
     */
    Constructor<?> AdColonyVideoAdConstructor;

    // Class that implements AdColony SDK
    Class<?> AdColonyClass;

    /**
     * Stored by each getAd and cast to Activity by getAd and display, so callers must pass an
     * Activity; display relies on the value left here by getAd.
     */
    Context context;

    /**
     * Task of the latest getAd. Both listener proxies report against this field, so callbacks that
     * arrive after a newer getAd are attributed to the newer task.
     */
    Task task;

    /**
     * Guards the one-time configure and listener registration; only the constructor resets it, so
     * each provider instance configures the SDK at most once.
     */
    boolean isConfigured = false;

    /**
     * Most recent video ad created by display, replaced on every display call.
     */
    Object adColonyAd;

    // Reflection methods for various classes
    Method configure, addAdAvailabilityListener, statusForZone, shown, show, isReady, withListener;

    public AdColonyInterstitialProvider() {
        TorrozaLog.d(TAG, "entering constructor");
        try {
            AdColonyAdAvailabilityListenerClass = Class.forName("com.jirbo.adcolony.AdColonyAdAvailabilityListener");
            AdColonyAdListenerClass = Class.forName("com.jirbo.adcolony.AdColonyAdListener");

            // Initializing reflection methods
            AdColonyClass = Class.forName("com.jirbo.adcolony.AdColony");
            // The static AdColony entry points are looked up with getDeclaredMethod and the
            // instance methods with getMethod. Any missing class or signature throws, which lands
            // in the catch and marks the SDK unavailable.
            configure = AdColonyClass.getDeclaredMethod("configure", Activity.class, String.class, String.class, String[].class);
            addAdAvailabilityListener = AdColonyClass.getDeclaredMethod("addAdAvailabilityListener", AdColonyAdAvailabilityListenerClass);
            statusForZone = AdColonyClass.getDeclaredMethod("statusForZone", String.class);

            AdColonyAdClass = Class.forName("com.jirbo.adcolony.AdColonyAd");
            shown = AdColonyAdClass.getMethod("shown");

            AdColonyVideoAdClass = Class.forName("com.jirbo.adcolony.AdColonyVideoAd");
            AdColonyVideoAdConstructor = AdColonyVideoAdClass.getConstructor(String.class);
            show = AdColonyVideoAdClass.getMethod("show");
            isReady = AdColonyVideoAdClass.getMethod("isReady");
            withListener = AdColonyVideoAdClass.getMethod("withListener", AdColonyAdListenerClass);

            // Reached only if every lookup above succeeded; getAd and both handlers check this
            // flag before touching the SDK.
            isSdkInitialized = true;
            isConfigured = false;
        } catch (Exception e) {
            TorrozaLog.e(TAG, "Failed to initialize AdColony SDK.");
            TorrozaLog.e(TAG, "Make sure that the AdColony SDK JAR is in your classpath.");
            TorrozaLog.e(TAG, "Failed here:", e);
            isSdkInitialized = false;
        }
    }

    /**
     * Used to cancel AdColony ad requests before ads are fetched.
     */
    public void cancel() {
    }

    /**
     * Used to get an AdColony ad.
     * 
     * @param context application activity context
     * @param task decoded task
     */
    public synchronized void getAd(final Context context, final Task task) {
        TorrozaLog.d(TAG, "entering getAd");
        this.context = context;
        this.task = task;

        // Fails at once when the lookups failed, either argument is null, or the device runs below
        // API level GINGERBREAD_MR1; fireAdFailed receives the task even when it is null.
        if (!isSdkInitialized || context == null || task == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            fireAdFailed(task);
        } else {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // The proxies are created and configure and addAdAvailabilityListener are
                        // invoked only on the first successful getAd. Later calls reuse them, so
                        // the siteId and the zone list passed to configure come from the first
                        // task only.
                        if (!isConfigured) {
                            acAdAvailableListenerProxy = Proxy.newProxyInstance(AdColonyAdAvailabilityListenerClass.getClassLoader(), new Class[] { AdColonyAdAvailabilityListenerClass },
                                    new AdColonyAdAvailabilityListenerHandler());
                            acAdListenerProxy = Proxy.newProxyInstance(AdColonyAdListenerClass.getClassLoader(), new Class[] { AdColonyAdListenerClass }, new AdColonyAdListenerHandler());
                            // configure is static, hence the null target; the zone array holds
                            // only this task's adSpaceId.
                            configure.invoke(null, context, "version:1.0,store:google", task.adTag.siteId, new String[] { task.adTag.adSpaceId });
                            addAdAvailabilityListener.invoke(null, acAdAvailableListenerProxy);
                            isConfigured = true;
                        }

                        // statusForZone is also static. Only the exact string "active" reports the
                        // ad as received here; any other status reports nothing and leaves the
                        // outcome to the availability listener.
                        String status = (String) statusForZone.invoke(null, task.adTag.adSpaceId);

                        if (status.equals("active")) {
                            fireAdReceived(task);
                        }
                    } catch (IllegalAccessException e) {
                        // Each reflection failure reports the request as failed and prints the
                        // stack trace.
                        fireAdFailed(task);
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        fireAdFailed(task);
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        fireAdFailed(task);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Used to trigger AdColony to show an ad.
     */
    public void display(Task task) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                TorrozaLog.d(TAG, "displaying ad");
                try {
                    // Each display builds a new video ad. The listener is attached before show, so
                    // start and finish callbacks reach AdColonyAdListenerHandler. An error here
                    // dismisses the ad.
                    adColonyAd = AdColonyVideoAdConstructor.newInstance(task.adTag.adSpaceId);
                    withListener.invoke(adColonyAd, acAdListenerProxy);
                    show.invoke(adColonyAd);
                } catch (IllegalAccessException e) {
                    fireAdDismissed(task);
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    fireAdDismissed(task);
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    fireAdDismissed(task);
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    fireAdDismissed(task);
                    e.printStackTrace();
                }
            }
        });
    }

    public String getProviderId() {
        return InterstitialProvider.ADCOLONY_PROVIDER_ID;
    }

    // Listener proxies
    private Object acAdAvailableListenerProxy;
    /**
     * Created once, in the first configuring getAd, and passed to withListener by every display;
     * it stays null until then.
     */
    private Object acAdListenerProxy;

    /**
     * Proxy class for AdColonyAdAvailabilityListener present in the AdColony SDK.
     * 
     */
    private class AdColonyAdAvailabilityListenerHandler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Callbacks are ignored when the SDK lookups failed, and null is returned for every
            // invoked method.
            if (!isSdkInitialized) {
                return null;
            }

            try {
                // Locking the provider keeps the read of task consistent with a concurrent
                // synchronized getAd.
                synchronized (AdColonyInterstitialProvider.this) {
                    // Only onAdColonyAdAvailabilityChange is acted on. A first argument of true
                    // reports the latest task as received; false, or no arguments at all, reports
                    // it as failed. Calls to other methods do nothing.
                    if (method.getName().equals("onAdColonyAdAvailabilityChange")) {
                        if (args.length > 0) {
                            if ((Boolean) args[0]) {
                                fireAdReceived(task);
                            } else {
                                fireAdFailed(task);
                            }
                        } else {
                            fireAdFailed(task);
                        }
                        TorrozaLog.d(TAG, "proxy --> onAdColonyAdAvailabilityChange");
                    }
                }
            } catch (Exception e) {
                // Any exception thrown while reporting is logged here instead of propagating into
                // the SDK's call.
                TorrozaLog.w("InterstitialListener invoke Exception: " + e);
            }

            return null;
        }
    }

    /**
     * Proxy class for AdColonyAdListener present in the AdColony SDK.
     */
    private class AdColonyAdListenerHandler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (!isSdkInitialized) {
                return null;
            }
            try {
                synchronized (AdColonyInterstitialProvider.this) {
                    // Start of playback records a display event for the latest task and turns
                    // global ad serving off.
                    if (method.getName().equals("onAdColonyAdStarted")) {
                        TorrozaLog.d(TAG, "proxy --> onAdColonyAdStarted");
                        ReportManager.addDisplayEvent(task.adService, task);
                        TorrozaGlobalHandler.setGlobalAdServingEnabled(false);
                    } else if (method.getName().equals("onAdColonyAdAttemptFinished")) {
                        TorrozaLog.d(TAG, "proxy --> onAdColonyAdAttemptFinished");
                        // The first argument is the AdColonyAd, and its shown() result decides the
                        // outcome. Only when it is true is serving turned back on and the ad
                        // reported dismissed; a null argument or an attempt that was never shown
                        // leaves serving as it was.
                        if (args.length > 0 && args[0] != null) {
                            Boolean shownValue = (Boolean) shown.invoke(args[0]);
                            if (shownValue) {
                                TorrozaGlobalHandler.setGlobalAdServingEnabled(true);
                                fireAdDismissed(task);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                TorrozaLog.w("InterstitialListener invoke Exception: " + e);
            }

            return null;
        }
    }
}
