/*
 * Serves Chartboost interstitials through reflection on a ChartboostAdapter class that is reached
 * through a ChartboostListener interface, both loaded by name. The constructor resolves the
 * adapter's constructor and its has, cache and show methods. getAd builds a new adapter on the UI
 * thread with a dynamic-proxy listener and reports at once if an interstitial is already
 * available; otherwise it asks the adapter to cache one. The proxy turns adapter callbacks into
 * the provider's fire methods, report events and the global ad-serving switch, reading the task
 * stored by the most recent getAd under the provider's lock.
 */
package com.torroza.android.v2.provider.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.torroza.android.internal.TorrozaGlobalHandler;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.reports2.AdClick;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.BaseProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Chartboost Interstitial.
 * 
 */
public final class ChartboostInterstitialProvider extends BaseProvider implements InterstitialProvider {

    private static final String TAG = "ChartboostProvider";

    Class<?> ChartboostListenerInterface;

    Class<?> ChartboostAdapter;

    Constructor<?> ChartboostAdapterConstructor;

    /**
     * Stored by each getAd and cast to Activity by getAd and display, so it must be an Activity;
     * display uses whatever getAd left here.
     */
    Context context;

    /**
     * Latest task from getAd. The listener proxy reports against this field, so callbacks from an
     * older adapter are attributed to the newer task.
     */
    Task task;

    Object chartboostAdapter; // Instance of ChartboostAdapter used through reflection

    Method hasInterstitial, showInterstitial, cacheInterstitial;

    public ChartboostInterstitialProvider() {
        TorrozaLog.d(TAG, "entering constructor");
        try {
            ChartboostListenerInterface = Class.forName("com.torroza.middleman.ChartboostListener");
            ChartboostAdapter = Class.forName("com.torroza.middleman.ChartboostAdapter");
            // The constructor signature takes a context, siteId, adSpaceId and listener, matching
            // the call in getAd. A missing class, constructor or method lands in the catch and
            // disables the provider.
            ChartboostAdapterConstructor = ChartboostAdapter.getConstructor(Context.class, String.class, String.class, ChartboostListenerInterface);
            hasInterstitial = ChartboostAdapter.getDeclaredMethod("hasInterstitial");
            showInterstitial = ChartboostAdapter.getDeclaredMethod("showInterstitial");
            cacheInterstitial = ChartboostAdapter.getDeclaredMethod("cacheInterstitial");

            // Set only if every lookup above succeeded; getAd and the handler check it.
            isSdkInitialized = true;
        } catch (Exception e) {
            TorrozaLog.e(TAG, "Failed to initialize Chartboost SDK.");
            TorrozaLog.e(TAG, "Make sure that the Chartboost SDK jar AND the ChartboostAdapter jar is in your classpath.");
            TorrozaLog.e(TAG, "Failed here:", e);
            isSdkInitialized = false;
        }
    }

    /**
     * Used to cancel Chartboost ad requests before ads are fetched.
     */
    public void cancel() {
    }

    /**
     * Used to get an Chartboost ad.
     * 
     * @param context application activity context
     * @param task decoded task
     */
    public synchronized void getAd(final Context context, final Task task) {
        TorrozaLog.d(TAG, "entering getAd");
        this.context = context;
        this.task = task;

        // No SDK, a null argument, or a device below GINGERBREAD_MR1 fails immediately.
        if (!isSdkInitialized || context == null || task == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            fireAdFailed(task);
        } else {
            try {
                // A new listener proxy is created on every getAd, on the caller's thread, before
                // the adapter that receives it. The outer catch covers only failures raised while
                // creating the proxy or posting the runnable.
                chartboostListenerProxy = Proxy.newProxyInstance(ChartboostListenerInterface.getClassLoader(), new Class[] { ChartboostListenerInterface }, new ChartboostAdapterListenerHandler());
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Each request builds a fresh adapter from the task's siteId and
                            // adSpaceId and replaces the one that display shows.
                            chartboostAdapter = ChartboostAdapterConstructor.newInstance(context, task.adTag.siteId, task.adTag.adSpaceId, chartboostListenerProxy);
                            Boolean hasInterAlready = (Boolean) hasInterstitial.invoke(chartboostAdapter);
                            // An interstitial that is already available reports success at once.
                            // Otherwise caching is started, and the result arrives later through
                            // onAdCached or onAdFailed.
                            if (hasInterAlready) {
                                fireAdReceived(task);
                            } else {
                                cacheInterstitial.invoke(chartboostAdapter);
                            }
                        } catch (IllegalAccessException e) {
                            // Each reflection or instantiation failure reports the request as
                            // failed and prints the stack trace.
                            fireAdFailed(task);
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            fireAdFailed(task);
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            fireAdFailed(task);
                            e.printStackTrace();
                        } catch (InstantiationException e) {
                            fireAdFailed(task);
                            e.printStackTrace();
                        }
                    }
                });
            } catch (IllegalArgumentException e) {
                fireAdFailed(task);
                e.printStackTrace();
            }
        }
    }

    /**
     * Used to trigger Chartboost to show an ad.
     */
    public void display(Task task) {
        ((Activity) context).runOnUiThread(new Runnable() {

            public void run() {
                TorrozaLog.d(TAG, "displaying ad");
                try {
                    // Shows through the adapter built by the latest getAd. Failures are only
                    // printed, so no dismissal is reported; the display event comes from the
                    // onAdShown callback instead.
                    showInterstitial.invoke(chartboostAdapter);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    public String getProviderId() {
        return InterstitialProvider.CHARTBOOST_PROVIDER_ID;
    }

    // Proxies
    private Object chartboostListenerProxy;

    /**
     * Proxy class for ChartboostListener present in the Chartboost SDK.
     */
    private class ChartboostAdapterListenerHandler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Callbacks are ignored when the reflection lookups failed, and null is returned for
            // every invoked method.
            if (!isSdkInitialized) {
                return null;
            }
            try {
                synchronized (ChartboostInterstitialProvider.this) {
                    // Callbacks are matched by method name. onAdSucceed and onAdClosed only log,
                    // and names that are not listed here do nothing.
                    if (method.getName().equals("onAdFailed")) {
                        TorrozaLog.d(TAG, "report proxy --> onAdFailed");
                        fireAdFailed(task);
                    } else if (method.getName().equals("onAdSucceed")) {
                        TorrozaLog.d(TAG, "report proxy --> onAdSucceed");
                    } else if (method.getName().equals("onAdCached")) {
                        TorrozaLog.d(TAG, "report proxy --> onAdCached");
                        fireAdReceived(task);
                    } else if (method.getName().equals("onAdDismissed")) {
                        TorrozaLog.d(TAG, "report proxy --> onAdDismissed");
                        // Dismissal, not close, turns global ad serving back on and ends the
                        // interstitial. It pairs with onAdShown, which turned serving off.
                        TorrozaGlobalHandler.setGlobalAdServingEnabled(true);
                        fireAdDismissed(task);
                    } else if (method.getName().equals("onAdClosed")) {
                        TorrozaLog.d(TAG, "report proxy --> onAdClosed");
                    } else if (method.getName().equals("onAdClicked")) {
                        TorrozaLog.d(TAG, "report proxy --> onAdClicked");
                        // Clicks are reported with the position and guid of the ad service for the
                        // current task, and the task's tag.
                        ReportManager.addClickEvent(task.adService, new AdClick(task.adService.position, task.adTag.tagId, task.adService.getAGuid()));
                    } else if (method.getName().equals("onAdShown")) {
                        TorrozaLog.d(TAG, "report proxy --> onAdShown");
                        // Showing turns serving off and records the display event for the latest
                        // task.
                        TorrozaGlobalHandler.setGlobalAdServingEnabled(false);
                        ReportManager.addDisplayEvent(task.adService, task);
                    }
                }
            } catch (Exception e) {
                // Exceptions thrown while reporting, for example when task is null, are logged
                // here instead of propagating into the adapter's call.
                TorrozaLog.w("InterstitialListener invoke Exception: " + e);
            }

            return null;
        }

    }
}
