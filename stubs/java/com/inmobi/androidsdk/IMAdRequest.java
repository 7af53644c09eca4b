/*
 * Stand-in for InMobi's IMAdRequest (InMobi ad SDK, which can't be had here): the targeting of one
 * ad request. Each value set is kept under its name and goes with the request to the network
 * (stubs.AdNetworks), which keeps it as InMobi's server would see it.
 */
package com.inmobi.androidsdk;

import android.location.Location;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class IMAdRequest {

	/** The constants the SDK's ethnicity names map to ("Eth_" and the capitalised name). */
	public enum EthnicityType {
		Eth_Asian, Eth_Black, Eth_Hispanic, Eth_White, Eth_Other
	}

	public enum GenderType {
		MALE, FEMALE, OTHER
	}

	private final Map<String, String> m_Targeting = new LinkedHashMap<String, String>();

	public IMAdRequest() {
	}

	public void setTestMode(boolean testMode) {
		m_Targeting.put("testMode", String.valueOf(testMode));
	}

	public void setAge(int age) {
		m_Targeting.put("age", String.valueOf(age));
	}

	public void setAreaCode(String areaCode) {
		m_Targeting.put("areaCode", areaCode);
	}

	public void setCurrentLocation(Location location) {
		if (location == null)
			m_Targeting.remove("location");
		else
			m_Targeting.put("location", location.getLatitude() + "," + location.getLongitude());
	}

	public void setDateOfBirth(Calendar dateOfBirth) {
		m_Targeting.put("dateOfBirth", String.format(Locale.US, "%1$tY-%1$tm-%1$td", dateOfBirth));
	}

	public void setEthnicity(EthnicityType ethnicity) {
		m_Targeting.put("ethnicity", ethnicity.name());
	}

	public void setGender(GenderType gender) {
		m_Targeting.put("gender", gender.name());
	}

	public void setIncome(int income) {
		m_Targeting.put("income", String.valueOf(income));
	}

	public void setInterests(String interests) {
		m_Targeting.put("interests", interests);
	}

	public void setLocationWithCityStateCountry(String city, String state, String country) {
		m_Targeting.put("city", city);
		m_Targeting.put("state", state);
		m_Targeting.put("country", country);
	}

	public void setPostalCode(String postalCode) {
		m_Targeting.put("postalCode", postalCode);
	}

	public void setRequestParams(Map<String, String> params) {
		m_Targeting.putAll(params);
	}

	Map<String, String> targeting() {
		return m_Targeting;
	}
}
