/*
 * Obtains an identifier from an external SDK that is reached only through reflection, and reports
 * it to registered listeners. The first getTRUSTeTPID call reads three keys from the manifest
 * meta-data and resolves the SDK's classes, methods and constants. It then, on the UI thread,
 * builds the SDK object, hooks a dynamic proxy in as the service's result receiver and starts the
 * service. The answer arrives through that proxy or as a timeout, and both end in broadcast, which
 * notifies the listeners and clears isProcessing. Once initialized, later calls read the
 * identifier straight from the SDK object.
 */
package com.torroza.android.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This Class will check the TrustE API Keys incase this information was passed
 * 
 * The keys are read from the following three entries inside the application level of the AndroidManifest
 * <meta-data android:name="TRUSTE_APP_ID"  android:value="your_app_id"                      />
 * <meta-data android:name="TRUSTE_ACCESS_TOKEN"  android:value="your_access_token"          />
 * <meta-data android:name="TRUSTE_REFRESH_TOKEN"  android:value="your_retail_refresh_token" />
 *
 */


public class TRUSTeManager {
	private static final String TAG = "TRUSTeManager";
	/**
	 * Milliseconds the service may take to answer before listeners are told the request failed.
	 */
	private static final long TIMEOUT_DELAY = 5000; // 5 seconds

	/**
	 * Shared instance; it keeps the Context passed to the first getInstance call.
	 */
	private static TRUSTeManager instance = null;
	
	private Context context;
	private List<Listener> listeners = new ArrayList<Listener>();
	private Timer timeoutTimer;
	
	private String accessToken;
	private String refreshToken;
	private String appID;
	/**
	 * Set while the first, asynchronous setup is under way and cleared in broadcast; while it is
	 * set, getTRUSTeTPID returns at once.
	 */
	private boolean isProcessing;
	/**
	 * Becomes true only after initTRUSTeSDK has started the service, and selects which branch
	 * getTRUSTeTPID takes.
	 */
	private boolean isInitialized;
	private boolean gotFirstTPID; // set once the TPID service has returned its first result
	
	/**
	 * SDK object built in initTRUSTeSDK and later queried through getTPIDMethod.
	 */
	private Object teSDK;
	
	/**
	 * Reflective handles filled by initReflection; they stay null until it succeeds.
	 */
	private Class<?> AppInfoClass;
	private Constructor<?> AppInfoConstructor;
	private Class<?> TRUSTeSDKClass;
	private Constructor<?> TRUSTeSDKConstructor;
	private Method getTPIDMethod;
	private Class<?> TPIDServiceClass;
	private Class<?> ReceiverClass;
	private Class<?> ServiceResultReceiverClass;
	private Constructor<?> ServiceResultReceiverConstructor;
	private Method setReceiverMethod;
	
    private Class<?> TRUSTeSDKConstantsClass;
    /**
     * Copied from the SDK's constants class in initReflection, so they match whatever the loaded
     * SDK defines.
     */
    private static String CONSTANT_APP_INFO;
    private static String CONSTANT_ERROR_MESSAGE;
    private static String CONSTANT_PROD_ENV; // only using production env
    private static String CONSTANT_RECEIVER_KEY;
    private static String CONSTANT_TPID;
    private static int CONSTANT_STATUS_FINISHED;
    
	// listener interface
	public interface Listener {
		/**
		 * Called from broadcast with a non-null id; the failure callback covers missing keys,
		 * reflection errors, service errors, null ids and timeouts.
		 */
		void onReceiveTPID(String tpid);
		void onFailedToReceiveTPID();
	}

	/**
	 * Backs the dynamic proxy passed to setReceiver, so service results reach this class without
	 * compiling against the SDK's receiver interface.
	 */
	private class ReceiverHandler implements InvocationHandler {
		@Override
		public Object invoke(Object proxy, final Method method, Object[] args)
				throws Throwable {
			try {
				// following com.truste.mobile.sdk.ServiceResultReceiver$Receiver.onReceiveResult
				if(method.getName().equals("onReceiveResult")){
					// Calls to any method other than onReceiveResult fall through and return null.
					int resultCode = (Integer) args[0];
		    		Bundle resultData = (Bundle) args[1];

		    		TorrozaLog.i(TAG, "proxy --> onReceiveResult");
		            // Results with any other status are ignored, so the timeout stays armed until
		            // a finished result arrives or the delay runs out.
		            if (resultCode == CONSTANT_STATUS_FINISHED) {
		            	stopTimeoutTimer();
		                String errorMessage = (String) resultData.get(CONSTANT_ERROR_MESSAGE);
		                if (errorMessage == null) {
		                	String tpid = (String) resultData.get(CONSTANT_TPID);
		                	TorrozaLog.i(TAG, "got result tpid result back: " + tpid);
		                	// Recorded so that later getTRUSTeTPID calls ask the SDK object
		                	// directly instead of reporting failure.
		                	gotFirstTPID = true;
		                	// A finished result with no error but no id still counts as a failure.
		                	broadcast(tpid != null, tpid);
		                } else {
		                	TorrozaLog.e(TAG, "TPID error message: " + errorMessage);
		                	broadcast(false, null);
		                }
		            }
				}
			} catch (Exception e) {
				// Exceptions here, such as a failed cast of the arguments, are only logged.
				TorrozaLog.w(TAG, "ReceiverHandler failed with: " + e);
			}

			return null;
		}
	}
	
	/**
	 * Creates the instance on first use; later calls ignore their context argument.
	 */
	public static TRUSTeManager getInstance(Context context) {
		if (instance == null) {
			instance = new TRUSTeManager(context);
		}
		
		return instance;
	}

	private TRUSTeManager(Context context) {
		this.context = context;
	}

	/**
	 * Listeners are compared by identity, so adding the same object twice keeps a single entry.
	 */
	public synchronized void addListener(Listener listener) {
		TorrozaLog.d(TAG, "addListener");

		// check if it's there yet
		for (int i = 0, size = listeners.size(); i < size; i++) {
			Listener l = listeners.get(i);
			if (l == listener) {
				return;
			}
		}
		TorrozaLog.d(TAG, "adding...");
		listeners.add(listener);
	}
	
	public synchronized void removeListener( Listener listener ) {
		TorrozaLog.d(TAG, "removeListener");
		
		// Removes only the first identical entry; a listener that was never added is ignored.
		for (int i = 0, size = listeners.size(); i < size; i++) {
			Listener l = listeners.get(i);
			if (l == listener) {
				TorrozaLog.d(TAG, "removing...");
				listeners.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Clearing isProcessing here is what lets the next getTRUSTeTPID request run. A copy of the
	 * list is walked, because listeners remove themselves in their callbacks.
	 */
	private synchronized void broadcast(boolean success, String tpid) {
		TorrozaLog.d(TAG, "broadcast " + success + " " + tpid);
		List<Listener> waiting = new ArrayList<Listener>(listeners);
		for (int i = 0; i < waiting.size(); i++) {
			Listener l = waiting.get(i);
			
			if (success) {
				l.onReceiveTPID(tpid);
			} else {
				l.onFailedToReceiveTPID();
			}
		}
		
		isProcessing = false;
	}
	
	/**
	 * Any earlier timer is cancelled first, so at most one timeout is pending.
	 */
	private synchronized void startTimeoutTimer() {
		stopTimeoutTimer();
		
		TorrozaLog.d(TAG, "startTimeoutTimer");
		
		timeoutTimer = new Timer();
		// The task runs on the Timer's own thread, so a timeout notifies listeners from that
		// thread.
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				TorrozaLog.d(TAG, "timeout");
				stopTimeoutTimer();
				broadcast(false, null);
			}
		}, TIMEOUT_DELAY);
	}
	
	private synchronized void stopTimeoutTimer() {
		TorrozaLog.d(TAG, "stopTimeoutTimer");
		
		// Does nothing when no timer is pending, which lets both the result path and the timeout
		// task call it.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}
	
	public synchronized void getTRUSTeTPID() {
		TorrozaLog.d(TAG, "getTRUSTeTPID");

		if (isProcessing) {
			TorrozaLog.d(TAG, "currently processing request, leaving getTRUSTeTPID ");
			return;
		}

		int listenersCount = listeners.size();
		
		if (listenersCount == 0) { // no point doing more work if nobody listens
			TorrozaLog.d(TAG, "no listeners registered, leaving getTRUSTeTPID ");
			return;
		}
		
		if (!isInitialized) {
			// Set before setup so that repeated calls return early; every failure path below goes
			// through broadcast, which clears it.
			isProcessing = true;
			
			// Metadata and reflection run on the caller's thread; only SDK construction is posted
			// to the UI thread, which needs the context to be an Activity.
			boolean success = initMetadata();
			if (success == false) {
				broadcast(false, null);
				return;
			}
			
			success = initReflection();
			if (success == false) {
				broadcast(false, null);
				return;
			}
			
			// init on UI thread
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initTRUSTeSDK();
				}
			});
			
		} else { 
			// Until the receiver has seen a successful result, later calls report failure without
			// asking the SDK.
			if (gotFirstTPID) {
				String tpid = null;

				try {
					tpid = (String) getTPIDMethod.invoke(teSDK);
				} catch (Exception e) {
					TorrozaLog.d(TAG, "getTPID failed " + e.getLocalizedMessage());
				}
				
				// A null id, whether returned by the SDK or left by a failed call, is reported as
				// failure.
				broadcast(tpid != null, tpid);
			} else {
				broadcast(false, null);
			}
			
		}
	}
		
	/**
	 * Reads the three keys from the application's meta-data and returns true only when all three
	 * are non-empty.
	 */
	private boolean initMetadata() {
		TorrozaLog.d(TAG, "initMetadata");
		
		try {
			PackageManager pkgMgr = context.getPackageManager();
			ApplicationInfo applicationInfo = pkgMgr.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			if (applicationInfo == null || applicationInfo.metaData == null) {
				return false;
			}
			
			accessToken = applicationInfo.metaData.getString("TRUSTE_ACCESS_TOKEN");
			refreshToken = applicationInfo.metaData.getString("TRUSTE_REFRESH_TOKEN");
			appID = applicationInfo.metaData.getString("TRUSTE_APP_ID");
			
			// When all three are empty it returns without logging; otherwise each missing key is
			// logged before returning false.
			if (TextUtils.isEmpty(accessToken) && TextUtils.isEmpty(refreshToken) && TextUtils.isEmpty(appID)) {
				return false;
			}
			
			// double check
			boolean success = true;
			if (TextUtils.isEmpty(accessToken)) {
				TorrozaLog.d(TAG, "access token is unavailable");
				success = false;
			}
			
			if (TextUtils.isEmpty(refreshToken)) {
				TorrozaLog.d(TAG, "refresh token is unavailable");
				success = false;
			}
			
			if (TextUtils.isEmpty(appID)) {
				TorrozaLog.d(TAG, "app ID is unavailable");
				success = false;
			}
			
			return success;
		} catch (Exception e) {
			TorrozaLog.d(TAG, "initMetadata failed " + e.getLocalizedMessage());

			return false;
		}
		
	}
	
	// init all the dynamic class names, methods and field names.
	private boolean initReflection() {
		// Any missing class, method or field throws, and the first one ends the lookup with false.
		TorrozaLog.d(TAG, "initReflection");
		
		try {
			ReceiverClass = Class.forName("com.truste.mobile.sdk.ServiceResultReceiver$Receiver");
			ServiceResultReceiverClass = Class.forName("com.truste.mobile.sdk.ServiceResultReceiver");
			ServiceResultReceiverConstructor = ServiceResultReceiverClass.getConstructor(new Class[] { Handler.class });
			setReceiverMethod = ServiceResultReceiverClass.getMethod("setReceiver", ReceiverClass);

			TPIDServiceClass = Class.forName("com.truste.mobile.sdk.TPIDService");

			AppInfoClass = Class.forName("com.truste.mobile.sdk.AppInfo");
			// Six-argument constructor; initTRUSTeSDK passes access token, refresh token, app ID,
			// an empty string, null and the production environment, in that order.
			AppInfoConstructor = AppInfoClass.getConstructor(
					new Class[] { String.class, String.class, String.class, String.class, Map.class, String.class });
			
			TRUSTeSDKClass = Class.forName("com.truste.mobile.sdk.TRUSTeSDK");

			TRUSTeSDKConstructor = TRUSTeSDKClass.getConstructor(new Class[] { Context.class, AppInfoClass });
			getTPIDMethod = TRUSTeSDKClass.getMethod("getTPID");
			
			TRUSTeSDKConstantsClass = Class.forName("com.truste.mobile.sdk.TRUSTeSDKConstants");
			// find all the TRUSTeSDKConstants
			CONSTANT_APP_INFO = (String) TRUSTeSDKConstantsClass.getField("APP_INFO").get(null);
			CONSTANT_ERROR_MESSAGE = (String) TRUSTeSDKConstantsClass.getField("ERROR_MESSAGE").get(null);
			CONSTANT_PROD_ENV = (String) TRUSTeSDKConstantsClass.getField("PROD_ENV").get(null); // only using production env
			CONSTANT_RECEIVER_KEY = (String) TRUSTeSDKConstantsClass.getField("RECEIVER_KEY").get(null);
			// Read as an int because ReceiverHandler compares result codes against it.
			CONSTANT_STATUS_FINISHED = TRUSTeSDKConstantsClass.getField("STATUS_FINISHED").getInt(null);
			CONSTANT_TPID = (String) TRUSTeSDKConstantsClass.getField("TPID").get(null);
			
		} catch (Exception e) {
			TorrozaLog.d(TAG, "initReflection failed " + e.getLocalizedMessage());
			
			return false;
		}

		return true;
	}

	/**
	 * Runs on the UI thread, so new Handler() binds to the main looper and results are delivered
	 * on that thread.
	 */
	private void initTRUSTeSDK() {
		TorrozaLog.d(TAG, "initTRUSTeSDK");

		try {
			
			Object applicationInfo = AppInfoConstructor.newInstance(new Object[] { accessToken, refreshToken, appID, "", null, CONSTANT_PROD_ENV });
			teSDK = TRUSTeSDKConstructor.newInstance(new Object[] { context.getApplicationContext(), applicationInfo });
	
			ResultReceiver serviceResultReceiver = (ResultReceiver) ServiceResultReceiverConstructor.newInstance(new Object[] { new Handler() });
            // The proxy implements the SDK's receiver interface and routes every call to
            // ReceiverHandler.
            Object proxy = Proxy.newProxyInstance(
                    ReceiverClass.getClassLoader(),
            		new Class[] {ReceiverClass},
                    new ReceiverHandler());
	        setReceiverMethod.invoke(serviceResultReceiver, proxy);
	
	        Intent intent = new Intent(context, TPIDServiceClass);
	        // The cast makes putExtra store the app info as a Serializable extra, and the receiver
	        // travels in the same intent so results come back through the proxy.
	        intent.putExtra(CONSTANT_APP_INFO, (Serializable) applicationInfo);
	        intent.putExtra(CONSTANT_RECEIVER_KEY, serviceResultReceiver);
			context.startService(intent);
			
			// Marked initialized only once the service has started; the timeout is armed last, to
			// cover the wait for the first result.
			isInitialized = true;
			
			startTimeoutTimer();
		} catch (Exception e) {
			TorrozaLog.d(TAG, "initTRUSTeSDK failed " + e.getLocalizedMessage());
			// Failure here notifies listeners and clears isProcessing, while isInitialized stays
			// false, so the next call repeats the whole setup.
			broadcast(false, null);
		}
	}
}
