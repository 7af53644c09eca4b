package com.torroza.android.v2.provider.interstitial;

import android.app.Activity;
import android.content.Context;

import com.torroza.android.internal.TorrozaGlobalHandler;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.InMobiBaseProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * InMobi interstitial, reached through reflection. Shared InMobi setup comes from
 * InMobiBaseProvider.
 */
public class InMobiInterstitialProvider extends InMobiBaseProvider
implements InterstitialProvider {

	private static final String TAG = "InMobiIntProvider";

	// useful members for referring to InMobi classes
	private Class<?> IMAdInterstitialListenerClass;
	private Class<?> IMAdInterstitialClass;
	private Constructor<?> IMAdInterstitialConstructor;

	// useful members for invoking InMobi methods
	private Method loadNewAdMethod;
	private Method setIMAdInterstitialListenerMethod;
	private Method showMethod;
	private Method getStateMethod;
	private Method stopLoadingMethod;
	
	// members related to instance of InMobi ad interstitial
	private Object imAdInterstitial;
	private Object imAdInterstitialListenerProxy;

	private Context context;
	private Task task;

	public InMobiInterstitialProvider() {
		
		TorrozaLog.d(TAG, "entering constructor");

		// attempt to initialize InMobi SDK if available
		try {
			// Must run first: the loadNewAd lookup below uses IMAdRequestClass, and the version is
			// read through getReleaseVersionMethod.
			init();

			// introspect InMobi SDK 
			IMAdInterstitialListenerClass = Class.forName("com.inmobi.androidsdk.IMAdInterstitialListener");
			IMAdInterstitialClass = Class.forName("com.inmobi.androidsdk.IMAdInterstitial");
			// The SDK constructor takes an Activity, so the context passed to getAd must be one.
			IMAdInterstitialConstructor = IMAdInterstitialClass.getConstructor(Activity.class, String.class);
			getStateMethod = IMAdInterstitialClass.getDeclaredMethod("getState");
			loadNewAdMethod = IMAdInterstitialClass.getDeclaredMethod("loadNewAd", IMAdRequestClass);
			setIMAdInterstitialListenerMethod = IMAdInterstitialClass.getDeclaredMethod("setIMAdInterstitialListener", IMAdInterstitialListenerClass);
			showMethod = IMAdInterstitialClass.getDeclaredMethod("show");			
			stopLoadingMethod = IMAdInterstitialClass.getDeclaredMethod("stopLoading");			

			// introspection succeeded - must be in classpath
			// so set flag to true to indicate success 
			String inmobiVersion = (String) getReleaseVersionMethod.invoke(null);
			isSdkInitialized = true;

			TorrozaLog.d(TAG, "SDK is initialized using InMobi version " + inmobiVersion);
			
		} catch(Exception e) {
			// unable to locate the InMobi SDK in classpath
			// and we do not attempt to initialize the SDK
			TorrozaLog.e(TAG, "Failed to initialize InMobi SDK.");
			TorrozaLog.e(TAG, "Make sure that the InMobi SDK JAR is in your classpath.");
			TorrozaLog.e(TAG, "Failed here:", e);
		}
	}

	@Override
	public synchronized void getAd(final Context _context, final Task _task) {
		TorrozaLog.d(TAG, "entering getAd");

		if (!isSdkInitialized || _context == null || _task == null) {
			fireAdFailed(_task);
			return;
		}
		
		this.context = _context;
		this.task = _task;
		
		// caution: interacting with a UI element
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					TorrozaLog.d(TAG, "starting getAd thread");

					// identify the InMobi ad unit ID
					String AD_UNIT_ID = task.adTag.siteId;
					
					// instantiate InMobi ad instance
					imAdInterstitial = IMAdInterstitialConstructor.newInstance(context, AD_UNIT_ID);

					// instantiate ad listener using a dynamic proxy
					imAdInterstitialListenerProxy = Proxy.newProxyInstance(                            
							IMAdInterstitialListenerClass.getClassLoader(),
							new Class[]{ IMAdInterstitialListenerClass },
							new IMAdInterstitialListenerHandler());
					
					// bind ad listener proxy to the interstitial ad
					setIMAdInterstitialListenerMethod.invoke(imAdInterstitial, imAdInterstitialListenerProxy);
					
					// The state is compared by its string form, so the SDK's state type is never
					// referenced directly. An ad that is already READY is reported as received
					// without sending a new request.
					Object state = getStateMethod.invoke(imAdInterstitial);
					if (state.toString().equals("READY")) {
						TorrozaLog.d(TAG, "ad is already available");
						// if the InMobi ad is already available, there is nothing
						// to do at this point, simply report ad received
						fireAdReceived(task);
					} else {
						// if not, build a request and load a new one
						createIMAdRequest();
						loadNewAdMethod.invoke(imAdInterstitial, imAdRequest);
						TorrozaLog.d(TAG, "loading ad...");
					}
					
					TorrozaLog.d(TAG, "exiting getAd");
					
				} catch (Exception e) {
					TorrozaLog.e(TAG, "getAd failed", e);
					fireAdFailed(task);					
				}
			}
		});	
	}

	/*
	 * InMobi event handlers
	 */
	private class IMAdInterstitialListenerHandler implements InvocationHandler {
		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
		throws Throwable {
			if (!isSdkInitialized)
				return null;
			try {
				synchronized (InMobiInterstitialProvider.this) {
					if (method.getName().equals("onAdRequestFailed")) {
						TorrozaLog.d(TAG, "proxy --> onAdRequestFailed");
						fireAdFailed(task);
					} else if (method.getName().equals("onAdRequestLoaded")) {
						TorrozaLog.d(TAG, "proxy --> onAdRequestLoaded");
						fireAdReceived(task);
					} else if (method.getName().equals("onDismissAdScreen")) {
						TorrozaLog.d(TAG, "proxy --> onDismissAdScreen");
						// Dismissal turns ad serving back on and reports the dismissal.
						// onShowAdScreen is what turns serving off.
						TorrozaGlobalHandler.setGlobalAdServingEnabled(true);
						fireAdDismissed(task);
					} else if (method.getName().equals("onLeaveApplication")) {
						TorrozaLog.d(TAG, "proxy --> onLeaveApplication");
					} else if (method.getName().equals("onShowAdScreen")) {
						TorrozaLog.d(TAG, "proxy --> onShowAdScreen");		
						TorrozaGlobalHandler.setGlobalAdServingEnabled(false);
					}
				}
			} catch (Exception e) {
				TorrozaLog.w("InterstitialListener invoke Exception: " + e);
			}
			return null;
		}	
	}

	@Override
	public void display(final Task _task) {
		TorrozaLog.d(TAG, "entering display");

		if (!isSdkInitialized || context == null) {
			TorrozaLog.e(TAG, "display failed");
			return;
		}
		
		// caution: interacting with a UI element
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Shows the ad only in the READY state; otherwise this only logs.
					Object state = getStateMethod.invoke(imAdInterstitial);
					if (state.toString().equals("READY")) {
						showMethod.invoke(imAdInterstitial);
						ReportManager.addDisplayEvent(_task.adService, _task);
						_task.displayed = true;
						TorrozaLog.d(TAG, "displaying...");
					} else {
						TorrozaLog.d(TAG, "not ready to display");	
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
			// If getAd never created the ad, the target is null and invoke throws. That exception
			// is caught and logged below.
			stopLoadingMethod.invoke(imAdInterstitial);
		} catch (Exception e) {
			TorrozaLog.e(TAG, "cancel failed", e);
		}
	}

	@Override
	public String getProviderId() {
		return InterstitialProvider.INMOBI_PROVIDER_ID;
	}
}
