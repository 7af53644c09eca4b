/*
 * Wraps the Greystripe fullscreen ad SDK as an interstitial provider, reaching it entirely through
 * reflection so the app still runs without the SDK on the classpath. The constructor resolves
 * every class and method up front and sets isSdkInitialized only if all lookups and the version
 * call succeed. getAd stores the context and task, then on the UI thread creates the ad, attaches
 * a dynamic-proxy listener and fetches. Listener callbacks turn SDK events into fireAdReceived,
 * fireAdFailed and fireAdDismissed for the stored task. display depends on an earlier getAd having
 * set context and the ad object, and cancel detaches the listener.
 */
package com.torroza.android.v2.provider.interstitial;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.torroza.android.TorrozaAdManager;
import com.torroza.android.internal.TorrozaGlobalHandler;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.BaseProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class GreystripeInterstitialProvider extends BaseProvider implements InterstitialProvider {

	public static final String TAG = "GreystripeIntProvider";
	
	// useful members for referring to Greystripe classes
	private Class<?> GSSdkInfoClass;
	private Class<?> GSFullscreenAdClass;
	private Constructor<?> GSFullscreenAdConstructor;
	private Class<?> GSAdListenerClass;
	
	// useful members for invoking Greystripe methods
	private Method getVersionMethod;
	private Method updateLocationMethod;
	private Method isAdReadyMethod;
	private Method fetchMethod;
	private Method addListenerMethod;
	private Method removeListenerMethod;
	private Method displayMethod;

	// members related to instance of Greystripe ad
	private Object gsFullscreenAd;
	private Object gsAdListenerProxy;
	
	private Context context;
	private Task task;
	
	public GreystripeInterstitialProvider() {
		TorrozaLog.d(TAG, "entering constructor");

		// attempt to initialize Greystripe SDK if available
		try {
			// introspect Greystripe SDK 
			GSSdkInfoClass = Class.forName("com.greystripe.sdk.GSSdkInfo");
			// getDeclaredMethod finds only methods declared by that class itself, not inherited
			// ones; any missing class or method throws into the catch below and leaves
			// isSdkInitialized false.
			getVersionMethod = GSSdkInfoClass.getDeclaredMethod("getVersion");
			updateLocationMethod = GSSdkInfoClass.getDeclaredMethod("updateLocation", Location.class);
			
			GSAdListenerClass = Class.forName("com.greystripe.sdk.GSAdListener");
			GSFullscreenAdClass = Class.forName("com.greystripe.sdk.GSFullscreenAd");
			// The constructor signature (Context, String) matches the later newInstance call with
			// the context and the ad unit ID.
			GSFullscreenAdConstructor = GSFullscreenAdClass.getConstructor(Context.class, String.class);
			addListenerMethod = GSFullscreenAdClass.getDeclaredMethod("addListener", GSAdListenerClass);
			displayMethod = GSFullscreenAdClass.getDeclaredMethod("display");
			fetchMethod = GSFullscreenAdClass.getDeclaredMethod("fetch");
			isAdReadyMethod = GSFullscreenAdClass.getDeclaredMethod("isAdReady");
			removeListenerMethod = GSFullscreenAdClass.getDeclaredMethod("removeListener", GSAdListenerClass);

			// introspection succeeded - must be in classpath
			// so set flag to true to indicate success 
			String gsVersion = (String) getVersionMethod.invoke(null);
			isSdkInitialized = true;

			TorrozaLog.d(TAG, "SDK is initialized using Greystripe version " + gsVersion);
			
		} catch(Exception e) {
			// unable to locate Greystripe SDK in classpath
			// and we do not attempt to initialize the SDK
			TorrozaLog.e(TAG, "Failed to initialize Greystripe SDK.");
			TorrozaLog.e(TAG, "Make sure that the Greystripe SDK JAR is in your classpath.");
			TorrozaLog.e(TAG, "Failed here:", e);
		} 	
	}

	@Override
	public void getAd(Context _context, Task _task) {
		TorrozaLog.d(TAG, "entering getAd");

		// Each precondition failure reports failure at once, before anything is posted to the UI
		// thread.
		if (!isSdkInitialized || _context == null || _task == null) {
			fireAdFailed(_task);
			return;
		}
		
		// Stored in fields because the posted runnable, the listener handler and later display
		// calls all read them; a second getAd overwrites both.
		this.context = _context;
		this.task = _task;
				
		// caution: interacting with a UI element
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {				
					TorrozaLog.d(TAG, "starting getAd thread");

					// Location targeting is applied only when location awareness is configured;
					// updateLocation is also invoked statically.
					if (TorrozaAdManager.getLocationAwareness() != null) {
						// update location for more precise targeting
						Location location = TorrozaAdManager.getLocationAwareness().getLocation();
						updateLocationMethod.invoke(null, location);
					}
					
					// refer to fullscreen ad unit ID
					String FULLSCREEN_ADUNIT = task.adTag.siteId;
					// A new ad object is built on every getAd, replacing any earlier one that
					// display or cancel would otherwise use.
					gsFullscreenAd = GSFullscreenAdConstructor.newInstance(context, FULLSCREEN_ADUNIT);
					
					// instantiate ad listener using a dynamic proxy
					gsAdListenerProxy = Proxy.newProxyInstance(                            
							GSAdListenerClass.getClassLoader(),
							new Class[]{ GSAdListenerClass },
							new GSAdListenerHandler());
					
					// bind ad listener proxy to the fullscreen ad
					addListenerMethod.invoke(gsFullscreenAd, gsAdListenerProxy);

					// fetch an ad
					fetchMethod.invoke(gsFullscreenAd);
					
					TorrozaLog.d(TAG, "exiting getAd");
					
				} catch (Exception e) {
					TorrozaLog.e(TAG, "getAd failed", e);
					fireAdFailed(task);					
				}
			}
		});
	}

	/*
	 * ad event handlers
	 */	
	private class GSAdListenerHandler implements InvocationHandler {
		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
		throws Throwable {
			// Every callback returns null; unknown method names fall through the chain below and
			// are ignored.
			if (!isSdkInitialized)
				return null;
			try {
				// Locks the outer provider so callbacks are serialized with the synchronized
				// getProviderId.
				synchronized (GreystripeInterstitialProvider.this) {
					if (method.getName().equals("onAdClickthrough")) {
						TorrozaLog.d(TAG, "proxy --> onAdClickthrough");
						// A clickthrough re-enables global ad serving, just as dismissal does,
						// undoing the disable made in display.
						TorrozaGlobalHandler.setGlobalAdServingEnabled(true);
					} else if (method.getName().equals("onAdCollapse")) {
						TorrozaLog.d(TAG, "proxy --> onAdCollapse");
					} else if (method.getName().equals("onAdDismissal")) {
						TorrozaLog.d(TAG, "proxy --> onAdDismissal");					
						TorrozaGlobalHandler.setGlobalAdServingEnabled(true);					
						fireAdDismissed(task);
					} else if (method.getName().equals("onAdExpansion")) {
						TorrozaLog.d(TAG, "proxy --> onAdExpansion");
					} else if (method.getName().equals("onFailedToFetchAd")) {
						TorrozaLog.d(TAG, "proxy --> onFailedToFetchAd");			
						fireAdFailed(task);
					} else if (method.getName().equals("onFetchedAd")) {
						TorrozaLog.d(TAG, "proxy --> onFetchedAd");						
						// Reporting receipt here lets the caller then call display, which rechecks
						// isAdReady before showing.
						fireAdReceived(task);
					}
				}
			} catch (Exception e) {
				// Exceptions are logged and swallowed so they never propagate back into the SDK.
				TorrozaLog.w(TAG, "AdListenerHandler failed with: " + e);
			}
			return null;
		}
	}

	@Override
	public void display(final Task _task) {
		// Without a prior getAd the context is null and display only logs.
		if (!isSdkInitialized || context == null) {
			TorrozaLog.e(TAG, "display failed");
			return;
		}
		// caution: interacting with a UI element				
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Boolean isReady = (Boolean) isAdReadyMethod.invoke(gsFullscreenAd);
					if (isReady) {
						displayMethod.invoke(gsFullscreenAd);
						// Global ad serving stays off while the interstitial is up and is switched
						// back on by onAdDismissal or onAdClickthrough.
						TorrozaGlobalHandler.setGlobalAdServingEnabled(false);					
						ReportManager.addDisplayEvent(_task.adService, _task);
						_task.displayed = true;
						TorrozaLog.d(TAG, "showing...");
					} else {
						TorrozaLog.d(TAG, "not ready to show");
					}
				} catch (Exception e) {
					TorrozaLog.e(TAG, "display failed", e);
				}
			}
		});
	}
	
	@Override
	public void cancel() {
		TorrozaLog.d(TAG, "entering cancel");

		if (!isSdkInitialized) {
			return;
		}
		try {
			// cancel only unbinds the listener; after it, fetch results no longer reach the fire
			// callbacks.
			if (gsFullscreenAd != null && gsAdListenerProxy != null) {
				removeListenerMethod.invoke(gsFullscreenAd, gsAdListenerProxy);
			}
		} catch (Exception e) {
			TorrozaLog.w(TAG, "cancel failed " + e.getLocalizedMessage());
		}
	}

	/**
	 * Returns the same key under which the factory caches this provider.
	 */
	public synchronized String getProviderId() {
		return InterstitialProvider.GREYSTRIPE_PROVIDER_ID;
	}

}
