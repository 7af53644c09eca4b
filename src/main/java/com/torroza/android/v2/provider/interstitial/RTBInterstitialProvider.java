/*
 * Unwraps a real-time-bidding JSON response: empty content fails, otherwise it reads the "ad",
 * "ad_pru" and "ad_buyer" strings, stores the last two on the task and hands the ad markup to the
 * parent's branching logic. Bad JSON or a missing key is caught and returns AD_FAILED.
 */
package com.torroza.android.v2.provider.interstitial;

import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.v2.Task;

import org.json.JSONObject;

public class RTBInterstitialProvider extends TorrozaInterstitialProvider {

	@Override
	protected int handleContent(String content, Task task) {
		
		try {

			TorrozaLog.i("RTBInterstitialProvider", "got content from RTB");
			
			if (content.length() == 0) {
				TorrozaLog.i("RTBInterstitialProvider", "RTB json is empty");
				return Task.AD_FAILED;
			}
			
			JSONObject rtbResponse = new JSONObject(content);
			String ad = rtbResponse.getString("ad");
			task.pru = rtbResponse.getString("ad_pru");
			task.buyer = rtbResponse.getString("ad_buyer");
			
			return super.handleContent(ad, task);
			
		} catch (Exception e) {
			TorrozaLog.e("RTBInterstitialProvider", "error parsing RTB json", e);
			return Task.AD_FAILED;
		}				
	}

}
