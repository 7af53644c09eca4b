/*
 * Shared codes for fetcher handler messages, and the 7500 millisecond limit each ad-network
 * attempt gets before timing out.
 */
package com.torroza.android.v2;

public abstract class BaseFetcher {
	
	public static final int MESSAGE_RECEIVE = 100001;
	public static final int MESSAGE_FAIL = 100002;
	public static final int MESSAGE_CLICK = 100003;
	public static final int MESSAGE_TIMEOUT = 100004;
	public static final int MESSAGE_DISPLAY = 100005;
	public static final int MESSAGE_DISMISS = 100006;
	
	public static final int DEFAULT_TIMEOUT = 7500;

	
}
