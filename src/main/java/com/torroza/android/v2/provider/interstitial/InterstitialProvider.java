package com.torroza.android.v2.provider.interstitial;

import android.content.Context;

import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.v2.Task;

import java.util.HashMap;

/**
 * Base interface for interstitial providers
 */
public interface InterstitialProvider {
	
	/*
	 * unique strings identifying each provider
	 * that map to the corresponding ID in the platform
	 */
	public static final String GOOGLE_PROVIDER_ID = "ADMOB";
	/**
	 * These values must match the network names the platform sends, because the factory selects
	 * and caches providers by them.
	 */
	public static final String GREYSTRIPE_PROVIDER_ID = "GREYSTRIPE";
	public static final String INMOBI_PROVIDER_ID = "INMOBI";
	public static final String ADCOLONY_PROVIDER_ID = "ADCOLONY";
	public static final String CHARTBOOST_PROVIDER_ID = "CHARTBOOST";
	public static final String EXCHANGE_PROVIDER_ID = "RTB";
	public static final String TORROZA_PROVIDER_ID = "TORROZA";
	
	/*
	 * required methods:
	 * constructor() 		with no parameters
	 * getAd(Context, Task) 	which either succeeds or fires an ad failure event
	 * display(Task) 		which either fails silently or displays the ad
	 * cancel()
	 * getProviderId 		which returns the provider type ID in the platform
	 */
	public void getAd(Context _context, Task _task);
	public void display(Task _task);
	public void cancel();
	public String getProviderId();

	/**
	 * Singleton factory for obtaining interstitial providers
	 */
	static class Factory {
		static String TAG = "TorrozaInterstitialProvider";
		HashMap <String, InterstitialProvider> providerMap;

		/**
		 * Created eagerly when the class loads, so all callers share one provider cache.
		 */
		private static Factory instance = new Factory();
		public static Factory getInstance() {
			return instance;
		}

		Factory() {
			providerMap = new HashMap <String, InterstitialProvider>(10);
		}

		public InterstitialProvider getInterstitialProvider(String network,
				Context context, boolean isClientSDK) {

			// A cached provider is returned whatever isClientSDK says on this call, so the first
			// request for a network fixes its provider type.
			InterstitialProvider provider = providerMap.get(network);
			if (provider == null) {
				if (isClientSDK) { 
					// if the app includes the publisher's SDK
					if (GOOGLE_PROVIDER_ID.equals(network)) {
						provider = new GoogleInterstitialProvider();
					} else if (GREYSTRIPE_PROVIDER_ID.equals(network)) {
						provider = new GreystripeInterstitialProvider();
					} else if (INMOBI_PROVIDER_ID.equals(network)) {
						provider = new InMobiInterstitialProvider();
					} else if (ADCOLONY_PROVIDER_ID.equals(network)) {
						provider = new AdColonyInterstitialProvider();
					} else if (CHARTBOOST_PROVIDER_ID.equals(network)) {
						provider = new ChartboostInterstitialProvider();
					} else {
						// The provider stays null and null is cached, so each later call for this
						// network logs again and returns null.
						TorrozaLog.e(TAG, "Network '" + network + "'" + 
								" is not supported");
					}
				} else { // the app includes only our SDK library
					if (EXCHANGE_PROVIDER_ID.equals(network)) {
						provider = new RTBInterstitialProvider();
					} else {
						// Without client SDKs, every network other than RTB is served by the
						// Torroza provider.
						provider = new TorrozaInterstitialProvider();
					}
				}
				providerMap.put(network, provider);
			}

			return provider;
		}
	}
}
