/*
 * Builds the form parameters for the SDK's requests from the TorrozaAdManager settings and, once
 * TorrozaContext has a context, the device values. It also keeps the cookies the servers set, in a
 * map in memory mirrored in SharedPreferences. The expected order is loadCookies once, then
 * setCookies before each request is written and saveCookies after its response. All cookie methods
 * lock the class, so the map and the saved copy change together.
 */
package com.torroza.android.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.torroza.android.DeviceLocation;
import com.torroza.android.TorrozaAdManager;

import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Request parameters and cookies for the SDK's own requests to the mediation server (rules and
 * reports).
 */
public class HttpUtils {

	private static final String TAG = "HttpUtils";

	/** The SDK's own save area for the cookies the servers set. */
	private static final String COOKIE_PREF_NAME = "com.torroza.Cookies";

	/**
	 * Sent on every request as kids=1 or kids=0.
	 */
	public static boolean s_HasKids;

	/** Cookie name to value, in the order the servers set them. */
	private static final Map<String, String> s_Cookies = new LinkedHashMap<String, String>();

	/**
	 * The device, application and targeting values as URL-encoded form parameters. Values that are
	 * not set are left out.
	 */
	public static StringBuilder getTorrozaRequestParams() {
		StringBuilder sb = new StringBuilder();
		add(sb, "dcn", TorrozaAdManager.getDCN());
		add(sb, "sdkv", TorrozaAdManager.getVersion());
		add(sb, "appname", TorrozaAdManager.getApplicationName());
		add(sb, "appver", TorrozaAdManager.getApplicationVersion());
		add(sb, "company", TorrozaAdManager.getCompanyName());
		add(sb, "cn", TorrozaAdManager.getCn());

		// Before TorrozaContext has a context, the device values are left out.
		if (TorrozaContext.s_Context != null) {
			add(sb, "operator", TorrozaContext.getOperator());
			add(sb, "mccmnc", TorrozaContext.getMccmnc());
			add(sb, "net", String.valueOf(TorrozaContext.getNetType()));
			// Landscape width and height joined with an x, for example 800 and 480 give
			// screen=800x480.
			add(sb, "screen", TorrozaContext.s_LandscapeWidth + "x" + TorrozaContext.s_LandscapeHeight);
			add(sb, "density", String.valueOf(TorrozaContext.s_Dip2Px));
		}

		// An age or income of 0 or below counts as not set.
		if (TorrozaAdManager.getAge() > 0)
			add(sb, "age", String.valueOf(TorrozaAdManager.getAge()));
		GregorianCalendar birthday = TorrozaAdManager.getBirthday();
		if (birthday != null)
			add(sb, "dob", new SimpleDateFormat("yyyyMMdd", Locale.US).format(birthday.getTime()));
		if (TorrozaAdManager.getGender() != null)
			add(sb, "gender", TorrozaAdManager.getGender().code());
		if (TorrozaAdManager.getEthnicity() != null)
			add(sb, "eth", TorrozaAdManager.getEthnicity().code());
		if (TorrozaAdManager.getMarital() != null)
			add(sb, "marital", TorrozaAdManager.getMarital().code());
		if (TorrozaAdManager.getHouseholdIncome() > 0)
			add(sb, "income", String.valueOf(TorrozaAdManager.getHouseholdIncome()));
		add(sb, "city", TorrozaAdManager.getCity());
		add(sb, "dma", TorrozaAdManager.getDesignatedMarketArea());
		add(sb, "state", TorrozaAdManager.getState());
		add(sb, "country", TorrozaAdManager.getCountryCode());
		add(sb, "zip", TorrozaAdManager.getPostalCode());
		add(sb, "kw", TorrozaAdManager.getKeywords());
		add(sb, "reqkw", TorrozaAdManager.getRequestKeywords());
		add(sb, "reqzip", TorrozaAdManager.getRequestPostalCode());
		add(sb, "reqarea", TorrozaAdManager.getRequestAreaCode());
		// Always sent, since "0" is not empty.
		add(sb, "kids", s_HasKids ? "1" : "0");
		add(sb, "coppa", TorrozaAdManager.isCoppaEnabled() ? "1" : "0");

		Hashtable<String, String> extras = TorrozaAdManager.getExtraParameters();
		if (extras != null) {
			// Extras follow the standard names, so an extra can repeat one of them; Hashtable
			// gives no fixed order.
			for (Map.Entry<String, String> entry : extras.entrySet())
				add(sb, entry.getKey(), entry.getValue());
		}

		DeviceLocation deviceLocation = TorrozaAdManager.getLocationAwareness();
		Location location = deviceLocation == null ? null : deviceLocation.getLocation();
		// Latitude and longitude are sent only when a DeviceLocation is set and it reports a
		// location.
		if (location != null) {
			add(sb, "lat", String.valueOf(location.getLatitude()));
			add(sb, "lng", String.valueOf(location.getLongitude()));
		}
		return sb;
	}

	private static void add(StringBuilder sb, String name, String value) {
		if (TextUtils.isEmpty(value))
			return;
		// An ampersand goes only between pairs, so the result never starts with one.
		if (sb.length() > 0)
			sb.append('&');
		try {
			// Form encoding turns a space into a plus sign: kw with the value red shoes becomes
			// kw=red+shoes.
			sb.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
	}

	/**
	 * Reads the cookies kept by saveCookies in an earlier run.
	 */
	public static synchronized void loadCookies() {
		// Clearing first means a second call does not keep cookies that are gone from the save
		// area.
		s_Cookies.clear();
		for (Map.Entry<String, ?> entry : getCookiePrefs().getAll().entrySet())
			s_Cookies.put(entry.getKey(), String.valueOf(entry.getValue()));
		TorrozaLog.d(TAG, "loaded " + s_Cookies.size() + " cookies");
	}

	/**
	 * Sends the kept cookies with the request; must be called before the request is written.
	 */
	public static synchronized void setCookies(HttpURLConnection conn) {
		if (s_Cookies.isEmpty())
			return;
		StringBuilder header = new StringBuilder();
		for (Map.Entry<String, String> cookie : s_Cookies.entrySet()) {
			if (header.length() > 0)
				header.append("; ");
			// Pairs are joined in the order first set: a=1 and then b=2 give a=1; b=2. Replacing a
			// value keeps the cookie's place.
			header.append(cookie.getKey()).append('=').append(cookie.getValue());
		}
		conn.setRequestProperty("Cookie", header.toString());
	}

	/**
	 * Keeps the cookies the response sets, and drops those it expires, in memory and in the save
	 * area.
	 */
	public static synchronized void saveCookies(HttpURLConnection conn, String tag) {
		Map<String, List<String>> headers = conn.getHeaderFields();
		if (headers == null)
			return;
		SharedPreferences.Editor editor = getCookiePrefs().edit();
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			// The status line has a null key, which this test skips.
			if (!"Set-Cookie".equalsIgnoreCase(header.getKey()))
				continue;
			for (String value : header.getValue()) {
				try {
					// One header can hold several cookies; only the name and value are kept. An
					// expired cookie, such as one with max-age 0, is dropped.
					for (HttpCookie cookie : HttpCookie.parse(value)) {
						TorrozaLog.d(tag, "cookie " + cookie.getName());
						if (cookie.hasExpired()) {
							s_Cookies.remove(cookie.getName());
							editor.remove(cookie.getName());
						} else {
							s_Cookies.put(cookie.getName(), cookie.getValue());
							editor.putString(cookie.getName(), cookie.getValue());
						}
					}
				} catch (IllegalArgumentException e) {
					// Only this header is skipped; the others are still read.
					TorrozaLog.w(tag, "bad cookie: " + value);
				}
			}
		}
		// One synchronous write per response, after all its headers are read.
		editor.commit();
	}

	private static SharedPreferences getCookiePrefs() {
		// Needs TorrozaContext.s_Context to be set.
		return TorrozaContext.s_Context.getSharedPreferences(COOKIE_PREF_NAME, Context.MODE_PRIVATE);
	}
}
