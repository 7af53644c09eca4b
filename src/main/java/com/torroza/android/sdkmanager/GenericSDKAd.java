/*
 * Loads a banner from one of three third-party ad networks, chosen by the tag's network id, and
 * blocks the constructing thread until the network answers or the timeout passes. The constructor
 * picks a provider, asks it on the UI thread to build and load a view, then waits on this object's
 * monitor. Provider events arrive as messages on a main-looper handler; the received and failed
 * handlers record status and end time and wake the waiter. The constructor must run off the main
 * thread, or the wait would block the looper that delivers those messages and every request would
 * time out. Full-screen and leave-app events count at most one click per ad.
 */
package com.torroza.android.sdkmanager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.torroza.android.TorrozaAdView;
import com.torroza.android.internal.Ad;
import com.torroza.android.internal.AdLayout;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.internal.TorrozaGlobalHandler;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.reports2.AdService2;
import com.torroza.android.rules.AdTag;
import com.torroza.android.sdks.GoogleProvider;
import com.torroza.android.sdks.GreystripeProvider;
import com.torroza.android.sdks.InMobiProvider;
import com.torroza.android.v2.Task;

public class GenericSDKAd extends Ad {

	private final static String TAG = "GenericSDKAd";

	private int status;
	private final Activity activity;
	private long endTime;
	private SDKProvider provider;
	private View adView;
	private boolean isAlreadyClicked;

	public GenericSDKAd(TorrozaContext torrozaContext, AdService2 report, AdTag tag, int requestTimeout) {
		super(torrozaContext, report);
		long startTime = System.currentTimeMillis();
		TorrozaLog.d(TAG, "startTime " + startTime);
		status = -3;
		isAlreadyClicked = false;

		this.tag = tag;
		activity = torrozaContext.getActivity();
		torrozaAdView = (TorrozaAdView)torrozaContext.getView();
		if (torrozaAdView != null) {
			torrozaAdViewListener = torrozaAdView.getListener();
		}
		// Raises the inherited width and height to at least 320 by 50, so a width of 300 becomes
		// 320 and 480 stays 480.
		width = width < 320 ? 320 : width;
		height = height < 50 ? 50 : height;

		// Each message carries the sending provider in obj, and its what code is one of the
		// SDKProvider constants; unknown codes fall through to the default handling.
		Handler handler = new Handler(Looper.getMainLooper()) { // must be in the Main Thread
			@Override
			public void handleMessage(Message msg) {
				SDKProvider provider = (SDKProvider)msg.obj;
				switch (msg.what) {
					case SDKProvider.MESSAGE_RECEIVED: handleAdReceived(provider); break;
					case SDKProvider.MESSAGE_FAILED: handleAdFailed(provider); break;
					case SDKProvider.MESSAGE_FULL_SCREEN: handleFullScreen(provider); break;
					case SDKProvider.MESSAGE_DISMISS_SCREEN: handleDismissScreen(provider); break;
					case SDKProvider.MESSAGE_LEAVE_APP: handleLeaveApp(provider); break;
					default: super.handleMessage(msg); break;
				}
			}
		};

		// Network ids are matched exactly, and any other id leaves provider null, so nothing is
		// loaded and no request is reported.
		if (tag.networkId.equals("ADMOB")) {
			provider = new GoogleProvider(activity, handler);
		} else if (tag.networkId.equals("GREYSTRIPE")) {
			provider = new GreystripeProvider(activity, handler);
		} else if (tag.networkId.equals("INMOBI")) {
			provider = new InMobiProvider(activity, handler);
		} else {
			TorrozaLog.e(TAG, tag.networkId + "banner ads are not supported");
		}

		// The load and the wait run while holding this object's monitor; wait releases it so the
		// synchronized received and failed handlers can run on the main thread.
		if (provider != null && provider.isSdkInitialized()) {
			synchronized (this) {
				createThirdPartyAd(tag.siteId);

				TorrozaLog.d(TAG, "waiting...");
				try {
					// Woken by notify() in handleAdReceived or handleAdFailed. A timeout or
					// interrupt leaves endTime at 0; an interrupt stays set for the caller.
					wait(requestTimeout);
				 } catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				 }
				TorrozaLog.d(TAG, "done waiting " + endTime);

				if (endTime == 0) {
					TorrozaLog.d(TAG, "timed out");
					// Cancelling clears the provider's handler, so an answer that arrives late
					// sends no message.
					cancelLoad(provider);
					status = Task.AD_TIMEOUT;
					// Reports the full limit as the response time, for example 5000 ms for a limit
					// of 5000.
					responseTime = requestTimeout;
				} else if (status == Task.AD_FAILED) {
					// A failed load keeps no layout, so getLayout then returns null.
					adLayout = null;
				}

				// Still 0 unless timed out.
				if (responseTime == 0) {
					// For example, a start of 1000 and an end of 1450 give 450 ms.
					responseTime = endTime - startTime;
				}
				TorrozaLog.d(TAG, "adding request, status=" + status + ", responseTime=" + responseTime);
				addRequestToReport(status, tag);
			}
		}
	}

	@Override
	public AdLayout getLayout(Activity activity) {
		// Null unless handleAdReceived has set the layout; the activity argument is not used.
		return adLayout;
	}

	protected int getStatus() {
		return status;
	}

	// begin private methods

	private void createThirdPartyAd(final String siteId) {
		// The call only posts the work when it is made off the UI thread, so the constructor
		// reaches its wait before loading starts; loadAdView is called only when createAdView
		// returned a view.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView = provider.createAdView(width, height, siteId);
				if (adView != null) {
					provider.loadAdView();
				}
			}
		});
	}

	private void cancelLoad(final SDKProvider provider) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				provider.cancel();
			}
		});
	}

	/**
	 * Runs on the main thread under this object's monitor; the layout wraps adView, which was set
	 * on the UI thread, and notify wakes the constructor's wait.
	 */
	private synchronized void handleAdReceived(SDKProvider provider) {
		TorrozaLog.d(TAG, "handleAdReceived from " + provider.getClass().getSimpleName());
		status = Task.AD_RECEIVED;
		adLayout = new AdLayout() {
			@Override
			public View getView() {
				return adView;
			}
		};
		endTime = System.currentTimeMillis();
		notify();
	}

	private synchronized void handleAdFailed(SDKProvider provider) {
		TorrozaLog.d(TAG, "handleAdFailed from " + provider.getClass().getSimpleName());
		status = Task.AD_FAILED;
		endTime = System.currentTimeMillis();
		notify();
	}

	/**
	 * Opening a full screen counts one click at most per ad and switches global ad serving off
	 * until handleDismissScreen switches it back on.
	 */
	private void handleFullScreen(SDKProvider provider) {
		TorrozaLog.d(TAG, "handleFullScreen from " + provider.getClass().getSimpleName());
		TorrozaLog.d(TAG, "ad was " + (isAlreadyClicked ? "" : "NOT ") + "already clicked");
		if (!isAlreadyClicked) {
			isAlreadyClicked = true;
			addClickToReport();
		}
		TorrozaGlobalHandler.setGlobalAdServingEnabled(false);
		adLayout.notifyClick();
	}

	private void handleDismissScreen(SDKProvider provider) {
		TorrozaLog.d(TAG, "handleDismissScreen from " + provider.getClass().getSimpleName());
		TorrozaGlobalHandler.setGlobalAdServingEnabled(true);
	}

	/**
	 * Counts a click once, as handleFullScreen does, but leaves global ad serving as it is.
	 */
	private void handleLeaveApp(SDKProvider provider) {
		TorrozaLog.d(TAG, "handleLeaveApp from " + provider.getClass().getSimpleName());
		TorrozaLog.d(TAG, "ad was " + (isAlreadyClicked ? "" : "NOT ") + "already clicked");
		if (!isAlreadyClicked) {
			isAlreadyClicked = true;
			addClickToReport();
		}
		adLayout.notifyClick();
	}

}
