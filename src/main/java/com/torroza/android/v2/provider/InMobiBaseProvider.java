/*
 * Looks up the InMobi SDK classes at run time through reflection, so the SDK need not be present
 * at compile time. init resolves each class, the constructor and the setter methods, and caches
 * them in protected fields. createIMAdRequest then uses those handles to build a new request and
 * fill it from TorrozaAdManager's targeting values. init must complete before createIMAdRequest,
 * since every handle it invokes is null until then. Lookup and invocation failures are not caught
 * here and propagate to the subclass that calls these methods.
 */
package com.torroza.android.v2.provider;

import android.annotation.SuppressLint;
import android.location.Location;

import com.torroza.android.DeviceLocation;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.v2.Task;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * This base class is used to access all IMAd APIs through reflection, so that
 * the InMobi classes are only looked up at runtime.
 */
public abstract class InMobiBaseProvider extends BaseProvider {
	/**
	 * Not assigned anywhere in this class.
	 */
	protected Task task;

	private static final String TAG = "InMobiBaseProvider";
	// IMCommonUtil
	protected Class<?> IMCommonUtilClass;
	protected Method getReleaseVersionMethod;
	
	// IMAdRequest$EthnicityType
	protected Class<?> IMAdRequestEthnicityTypeClass;
	protected Method valueOfEthnicityMethod;
	
	// IMAdRequest$GenderType
	protected Class<?> IMAdRequestGenderTypeClass;
	protected Method valueOfGenderMethod;	
	
	// IMAdRequest
	protected Class<?> IMAdRequestClass;
	protected Constructor<?> IMAdRequestConstructor;
	
	protected Method setTestModeMethod;
	protected Method setAgeMethod;
	protected Method setAreaCodeMethod;
	protected Method setCurrentLocationMethod;
	protected Method setDateOfBirthMethod;
	protected Method setEthnicityMethod;
	protected Method setGenderMethod;
	protected Method setIncomeMethod;
	protected Method setInterestsMethod;
	protected Method setLocationWithCityStateCountryMethod;
	protected Method setPostalCodeMethod;
	protected Method setRequestParamsMethod;
	
	/**
	 * Replaced by each createIMAdRequest call, so it holds the most recently built request.
	 */
	protected Object imAdRequest; // cached IMAdRequest creation;
	
	// initialize InMobi IMAd classes
	// If any lookup fails, the IMAd classes are not available and the exception is thrown to the caller.
	protected void init() throws ClassNotFoundException, SecurityException, NoSuchMethodException {
		TorrozaLog.d( TAG, "entering base class init");
		
		// IMCommon
		IMCommonUtilClass = Class.forName("com.inmobi.commons.IMCommonUtil");
		// getDeclaredMethod only finds methods declared on that exact class, not inherited ones.
		getReleaseVersionMethod = IMCommonUtilClass.getDeclaredMethod("getReleaseVersion");
		
		IMAdRequestEthnicityTypeClass = Class.forName("com.inmobi.androidsdk.IMAdRequest$EthnicityType");
        // valueOf is static on the enum, which is why it is later invoked with a null receiver.
        valueOfEthnicityMethod = IMAdRequestEthnicityTypeClass.getDeclaredMethod("valueOf", String.class);

		IMAdRequestGenderTypeClass = Class.forName("com.inmobi.androidsdk.IMAdRequest$GenderType");
		valueOfGenderMethod = IMAdRequestGenderTypeClass.getDeclaredMethod("valueOf", String.class);
		
		// IMAdRequest
		IMAdRequestClass = Class.forName("com.inmobi.androidsdk.IMAdRequest");
		// getConstructor needs a public no-argument constructor, or it throws
		// NoSuchMethodException.
		IMAdRequestConstructor = IMAdRequestClass.getConstructor();
		
		// all IMAdRequest methods
		setTestModeMethod = IMAdRequestClass.getDeclaredMethod("setTestMode", boolean.class);
		setAgeMethod = IMAdRequestClass.getDeclaredMethod("setAge", int.class);
		setAreaCodeMethod = IMAdRequestClass.getDeclaredMethod("setAreaCode", String.class);		
		setCurrentLocationMethod = IMAdRequestClass.getDeclaredMethod("setCurrentLocation", Location.class);		
		setDateOfBirthMethod = IMAdRequestClass.getDeclaredMethod("setDateOfBirth", Calendar.class);
		// The parameter types are the enum classes loaded above, so those lookups must come first.
		setEthnicityMethod = IMAdRequestClass.getDeclaredMethod("setEthnicity", IMAdRequestEthnicityTypeClass);
		setGenderMethod = IMAdRequestClass.getDeclaredMethod("setGender", IMAdRequestGenderTypeClass);
		setIncomeMethod = IMAdRequestClass.getDeclaredMethod("setIncome", int.class);
		setInterestsMethod = IMAdRequestClass.getDeclaredMethod("setInterests", String.class);
		setLocationWithCityStateCountryMethod = IMAdRequestClass.getDeclaredMethod("setLocationWithCityStateCountry", String.class, String.class, String.class);		
		setPostalCodeMethod = IMAdRequestClass.getDeclaredMethod("setPostalCode", String.class);
		setRequestParamsMethod = IMAdRequestClass.getDeclaredMethod("setRequestParams", Map.class);
		
		TorrozaLog.d( TAG, "exiting base class init");
	}
	
	// create new IMAdRequest instance using TorrozaAdManager
	@SuppressLint("DefaultLocale") protected void createIMAdRequest() throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
		// create new request
		imAdRequest = IMAdRequestConstructor.newInstance();
		
		// set additional parameters;
		int age = TorrozaAdManager.getAge();
		// An age of zero or below counts as unset, and the setter is skipped.
		if (age > 0) { setAgeMethod.invoke(imAdRequest, age); }	
		
		String areaCode = TorrozaAdManager.getRequestAreaCode();
		if (areaCode != null) { setAreaCodeMethod.invoke(imAdRequest, areaCode); }
		
		DeviceLocation location = TorrozaAdManager.getLocationAwareness();
		Location loc = null;
		if (location != null) {
			 loc = TorrozaAdManager.getLocationAwareness().getLocation();
		}	
		// Called even when no location is known, in which case null is passed to the SDK.
		setCurrentLocationMethod.invoke(imAdRequest, loc);
		
		GregorianCalendar birthday = TorrozaAdManager.getBirthday();
		if (birthday != null) {
			setDateOfBirthMethod.invoke(imAdRequest, birthday);
		}
		
		if (TorrozaAdManager.getEthnicity() != null) {
			Object imEthnicity;
			String nxEthnicity = TorrozaAdManager.getEthnicity().toString().toLowerCase();
			// Any name starting with "african", such as AFRICAN_AMERICAN, is mapped to "black".
			if (nxEthnicity.startsWith("african")) {
				nxEthnicity = "black";				
			}
			// InMobi ethnicity enum names look like "Eth_" followed by the capitalized name
			StringBuilder sb = new StringBuilder();
			sb.append("Eth_");
			sb.append(Character.toUpperCase(nxEthnicity.charAt(0)));
			sb.append(nxEthnicity.substring(1));		
			// Example: "ASIAN" lowercases to "asian" and becomes "Eth_Asian". A name with no
			// matching constant makes valueOf throw, which reaches the caller wrapped in
			// InvocationTargetException.
			imEthnicity = valueOfEthnicityMethod.invoke(null, sb.toString());
			setEthnicityMethod.invoke(imAdRequest, imEthnicity);
		}
		
		if (TorrozaAdManager.getGender() != null) {
			Object imGender;
			// For example "female" becomes "FEMALE"; it must match a GenderType constant name.
			String nxGender = TorrozaAdManager.getGender().toString().toUpperCase();
			imGender = valueOfGenderMethod.invoke(null, nxGender);
			setGenderMethod.invoke(imAdRequest, imGender);
		}
		
		int houseHoldIncome = TorrozaAdManager.getHouseholdIncome();
		// As with age, an income of zero or below is not sent.
		if (houseHoldIncome > 0) { setIncomeMethod.invoke(imAdRequest, houseHoldIncome); }	
		
		String keywords = TorrozaAdManager.getKeywords();
		if (keywords != null) { setInterestsMethod.invoke(imAdRequest, keywords); }
		
		String city;
		String state;
		String country;
		city 	 = TorrozaAdManager.getCity();
		state 	 = TorrozaAdManager.getState();
		country = TorrozaAdManager.getCountryCode();
		
		// Sent only if at least one part is non-empty. The null parts are then replaced with "",
		// so city "Paris" alone is sent as ("Paris", "", "").
		if ((city != null && city.length() > 0) || (state != null && state.length() > 0)  || (country != null && country.length() > 0)) {
			if (city == null) city = "";
			if (state == null) state = "";
			if (country == null) country = "";
			setLocationWithCityStateCountryMethod.invoke(imAdRequest, city, state, country);
		}
		
		String requestPostal = TorrozaAdManager.getRequestPostalCode();
		if(requestPostal != null)
		{
			setPostalCodeMethod.invoke(imAdRequest, requestPostal);
		}
		
		Hashtable<String, String> paramsTable = TorrozaAdManager.getExtraParameters();
		if (paramsTable != null) {
			// Copies the entries into a HashMap, which is what is passed as the Map parameter.
			// Hashtable rejects null keys and values, so the copy holds none.
			Iterator<Map.Entry<String, String>> it = paramsTable.entrySet().iterator();
			Map<String, String> params = new HashMap<String, String>();
			
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				String key = entry.getKey();
				String value = entry.getValue();
				params.put(key, value);
			}
			setRequestParamsMethod.invoke(imAdRequest, params);
		}
	}
}
