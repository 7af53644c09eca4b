/*
 * Stand-in for InMobi's IMCommonUtil (InMobi ad SDK, which can't be had here): the release version
 * the InMobi providers read to tell that the SDK is on the class path.
 */
package com.inmobi.commons;

public final class IMCommonUtil {

	private IMCommonUtil() {
	}

	public static String getReleaseVersion() {
		return "stand-in";
	}
}
