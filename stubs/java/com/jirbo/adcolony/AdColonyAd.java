/*
 * Stand-in for AdColony's AdColonyAd (AdColony SDK, which can't be had here): an ad, which tells
 * whether it was shown.
 */
package com.jirbo.adcolony;

public class AdColonyAd {

	boolean m_Shown;

	public boolean shown() {
		return m_Shown;
	}
}
