/*
 * SDK-wide settings: server base address, version strings, request timeout, default position and
 * format, refresh intervals, animation type and mode flags.
 */
package com.torroza.android.internal;

public final class Constants {
    
    /**
     * The only field here that is not final, so it can be reassigned at run time.
     */
    public static String ADMAX_SDK_URL_BASE = "http://adserver.example";
    
    public static final String ADMAX_SDK_VERSION = "5.5";
    public static final String ADMAX_SDK_BUILDNUMBER = "181";
    
    public static final String DEFAULT_FORMAT = "html";
    public static final int AD_REQUEST_TIMEOUT = 30 * 1000;
    
    public static final String ADMAX_DEFAULT_POS = "default";

    public static final String SDK_LOG = "TorrozaSDK";

    public static final int MIN_AD_REFRESH_INTERVAL = 10000;
    /**
     * Three times MIN_AD_REFRESH_INTERVAL: 30000 against 10000.
     */
    public static final int DEFAULT_AD_REFRESH_INTERVAL = 30000;
    
    public static final String DEFAULT_ANIMATION_TYPE = "fade_in_out";

	public static final long INFINITE = 0x07ffffffffffffffL;
	public static final long FROZEN = 0x0700000000000000L;	

    /**
     * Flag to indicate the Test mode
     */
    public static final boolean TEST_MODE = false;


}
