/*
 * Stand-in for TRUSTe's TRUSTeSDKConstants (TRUSTe mobile SDK, which can't be had here): the names
 * and codes the TPID service and its callers share.
 */
package com.truste.mobile.sdk;

public final class TRUSTeSDKConstants {

	/** Intent extra: the AppInfo the TPID service works for. */
	public static final String APP_INFO = "com.truste.mobile.sdk.APP_INFO";
	/** Intent extra: the ResultReceiver the TPID service answers through. */
	public static final String RECEIVER_KEY = "com.truste.mobile.sdk.RECEIVER";
	/** Result data: the TPID, or the error message when there is none. */
	public static final String TPID = "tpid";
	public static final String ERROR_MESSAGE = "errorMessage";
	/** Result code of an answer that is complete. */
	public static final int STATUS_FINISHED = 3;
	public static final String PROD_ENV = "production";

	private TRUSTeSDKConstants() {
	}
}
