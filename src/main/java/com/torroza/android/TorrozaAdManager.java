package com.torroza.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.torroza.android.internal.Constants;
import com.torroza.android.internal.HttpUtils;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.internal.TorrozaGlobalHandler;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.internal.VersionChecker;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.rules.RuleMgr;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

/**
 * TorrozaAdManager is a global control class for SDK options.
 * <p>
 * Use TorrozaAdManager to:
 * <ul>
 * <li>Set key value pair custom attributes like keywords, birthday or gender
 * <li>Control video heuristic size
 * <li>Enable/disable location awareness
 * <li>Provide application information like name, version, company (optional)
 * <li>Add/remove customizations like popups and calendar, phone, camera and
 * SMS access
 * <ul>
 * To use TorrozaAdManager you must define
 * <i>TORROZA_DCN</i> and
 * <i>TORROZA_MEDIATION_URL</i> in the AndroidManifest
 * applications meta data section (or set them via {@link #setDCN(String)} and
 * {@link #setMediationURL(String)}) as follows:
 * <ul>
 * <i>TORROZA_DCN:</i> Value should be the DCN assigned to the application.
 * <p>
 * <i>TORROZA_MEDIATION_URL:</i> Mediation URL
 * <p>
 *
 * <pre>
 * {@code
 * <meta-data android:name="TORROZA_DCN" android:value="0123456789" />
 * <meta-data android:name="TORROZA_MEDIATION_URL" android:value="http://mediation.example/" />
 * }
 * </pre>
 *
 * @see TorrozaAdView
 */
public class TorrozaAdManager
{
    private static final String TAG = "TorrozaAdManager";
    private static String s_DCN;
    private static String s_MediationURL;
    private static String s_ApplicationName;
    private static String s_ApplicationVersion;
    private static Boolean s_isCoppaEnabled = false;
    /**
     * Left null until init or a setter assigns it. Null means the manifest value has not been read
     * yet.
     */
    private static Boolean s_isFacebookIdPermitted;
    private static Boolean s_areJavascriptPromptsAndAlertsAllowed;
    private static String s_Company;
    private static String s_Cn;
    private static GregorianCalendar s_Birthday;
    /**
     * -1 means no age has been set.
     */
    private static int s_Age = -1;
    private static Gender s_Gender = null;
    private static Ethnicity s_Ethnicity = null;
    private static int s_HouseHoldIncome;
    private static String s_City;
    private static String s_DesignMarketArea;
    private static String s_State;
    private static String s_Country;
    private static String s_PostalCode;
    private static String s_Keywords;
    private static MaritalStatus s_Marital = null;
    private static String s_ReqKeywords;
    private static String s_ReqPostalCode;
    private static String s_ReqAreaCode;
    /**
     * Default streaming heuristic in MB. setVideoHeuristic keeps it within 0-24.
     */
    private static int s_Heuristic = 9;
    private static Hashtable<String, String> s_ExtraParameters;
    private static Hashtable<String, String> s_ImpressionGroups;
    private static DeviceLocation s_LocationAwareness;
    private static boolean isPopupDisplayed = false;
    private static boolean isMediation = false;
    private static final TorrozaAdManager s_SharedInstance = new TorrozaAdManager();
    /**
     * Captured once when the class loads. The birthday checks use this year for the life of the
     * process.
     */
    private static final GregorianCalendar c_Today = new GregorianCalendar();
    public static final String LOG = Constants.SDK_LOG;
    private static String[] featuresNeedSupport;
    public static final String FEATURE_NO_CALENDAR = "no-calendar";
    public static final String FEATURE_NO_PHONE = "no-phone";
    public static final String FEATURE_NO_PHOTO = "no-photo";
    public static final String FEATURE_NO_SMS = "no-sms";
    /**
     * Null whenever no position is allowed.
     */
    private static List<String> autoActionAllowedPositions;
    
    public static final String SDKVersion=Constants.ADMAX_SDK_VERSION;
    
    /** Retrieves the TorrozaAdSDK version.
     * @return The TorrozaAdSDK version's name.
     */
    public static String getVersion() {
    	return SDKVersion + " (" + Constants.ADMAX_SDK_BUILDNUMBER + ")";
    	
    }
    
    /**
     * No other instances can be created; the only one is s_SharedInstance.
     */
    private TorrozaAdManager()
    {
    }

    /**
     * Initializes the SDK. The context must be an Activity.
     * <p>
     * Call this in your Activity onCreate method.
     * <pre>{@code
     * public class MyActivity extends Activity
     * {
     *     public void onCreate(Bundle state)
     *     {
     *         super.onCreate(state);
     *         TorrozaAdManager.init(this);
     *         ...
     *         Add TorrozaAdView to views and such.
     *     }
     * }
     * }</pre>
     * Unless set via {@link #setDCN(String)} and {@link #setMediationURL(String)}, you must define {@code TORROZA_DCN} and
     * {@code TORROZA_MEDIATION_URL} in the AndroidManifest applications meta data section as follows:
     * <ul>
     * <i>TORROZA_DCN:</i> Value should be the DCN assigned to the application. <p>
     * <i>TORROZA_MEDIATION_URL:</i> Mediation URL<p>
     * <p>
     * <pre>
     * {@code
     * <meta-data android:name="TORROZA_DCN" android:value="0123456789" />
     * <meta-data android:name="TORROZA_MEDIATION_URL" android:value="http://mediation.example/" />
     * }
     * </pre>
     * 
     * @param context
     *            Application assigned Activity.
     */
    public static synchronized void init(Context context)
    {
        TorrozaLog.d(TAG, "init");
        
        // The cast throws ClassCastException for any Context that is not an Activity, before any
        // state is touched. The Activity is kept for the background setup below.
        final Activity activity=((Activity)context);
        
        TorrozaGlobalHandler.init();

    	// Start the version check on a separate thread. We do it only in Debug mode.
        if((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			TorrozaLog.i("In Debug mode");
		    	new Thread(new Runnable() {
					@Override
					public void run() {
						VersionChecker.check();				
					}
				}).start();
		}
 
        // The setup below runs only while TorrozaContext.s_Context is null. It is set only once the
        // DCN, URL and INTERNET permission checks pass, so a later init call retries after a throw.
        if (TorrozaContext.s_Context == null)
        {
            // Save screen parameters for later
            Resources r = context.getResources();
            DisplayMetrics dm = r.getDisplayMetrics();
            TorrozaContext.s_Dip2Px = dm.density;
            // The landscape values do not depend on the current orientation. For example, a
            // 720x1280 portrait screen stores width 1280 and height 720.
            TorrozaContext.s_LandscapeWidth = (dm.widthPixels > dm.heightPixels) ? dm.widthPixels : dm.heightPixels;
            TorrozaContext.s_LandscapeHeight = (dm.widthPixels > dm.heightPixels) ? dm.heightPixels : dm.widthPixels;

            // Any exception while reading meta-data is ignored. Boolean flags not yet set may then
            // stay null, and the DCN and URL checks below still decide whether init fails.
            try
            {
                PackageManager m = context.getPackageManager();
                ApplicationInfo appInfo = m.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                if (appInfo != null && appInfo.metaData != null)
                {
                    // Look up configured DCN
                    if (s_DCN == null)
                    {
                        String value = appInfo.metaData.getString("TORROZA_DCN");
                        if (!TextUtils.isEmpty(value))
                            s_DCN = value;
                    }

                    // Look up configured Mediation URL
                    if (s_MediationURL == null)
                    {
                        String value = appInfo.metaData.getString("TORROZA_MEDIATION_URL");
                        if (!TextUtils.isEmpty(value))
                            s_MediationURL = value;
                    }

                    // Look up Facebook config setting
                    if (s_isFacebookIdPermitted == null)
                        s_isFacebookIdPermitted = appInfo.metaData.getBoolean("TORROZA_FACEBOOK_ID_PERMITTED", false);
                    
                    // Look up permission for Javascript Popups and Prompts
                    if (s_areJavascriptPromptsAndAlertsAllowed == null)
                        s_areJavascriptPromptsAndAlertsAllowed = appInfo.metaData.getBoolean("TORROZA_ALLOW_JS_POPUPS", true);

                    // Look up logging configuration
                    if (TorrozaLog.s_LogOff == null)
                        TorrozaLog.s_LogOff = !appInfo.metaData.getBoolean("TORROZA_LOGGING", false);
                }
                else
                {
                    // Defaults used when the application has no meta-data at all. Here logging
                    // ends up on, unlike the meta-data case.
                    if (s_isFacebookIdPermitted == null)
                        s_isFacebookIdPermitted = false;

                    if (s_areJavascriptPromptsAndAlertsAllowed == null)
                        s_areJavascriptPromptsAndAlertsAllowed = true;

                    if (TorrozaLog.s_LogOff == null)
                        TorrozaLog.s_LogOff = false;
                }
            }
            catch (Exception e)
            {
            }

            // Runs after s_LogOff has been settled, so it sees the final logging choice.
            TorrozaLog.applyLogging();

            if (s_DCN == null)
            {
                TorrozaLog.e("Did not setDCN via TorrozaAdManager.setDCN() method");
                TorrozaLog.e("Unable to find meta-data value for TORROZA_DCN in AndroidManifest.xml");
                throw new IllegalStateException("TorrozaSDK: TORROZA_DCN is not set in AndroidManifest.xml and TorrozaAdManager.setDCN() is not called");
            }

            if (s_MediationURL == null)
            {
                TorrozaLog.e("Did not set MediationURL via TorrozaAdManager.setMediationURL() method");
                TorrozaLog.e("Unable to find meta-data value for TORROZA_MEDIATION_URL in AndroidManifest.xml");
                throw new IllegalStateException("TorrozaSDK: TORROZA_MEDIATION_URL is not set in AndroidManifest.xml and TorrozaAdManager.setMediationURL() is not called");
            }

            // Check for NETWORK access
            if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
                TorrozaLog.e("No INTERNET permission, could not get ad...");
                throw new IllegalStateException("TorrozaSDK: No INTERNET permission, could not get ad...");
            }
            TorrozaContext.s_Context = context.getApplicationContext();

            (new Thread() {
                @Override
                public void run() {
                    // Only a scheduling hint, meant to let the calling thread continue first.
                    // Nothing here depends on it.
                    Thread.yield();

                    // Set up reports.
                    ReportManager.start(activity);
                    // Load rules file asynchronously
                    RuleMgr.start(activity);
                    // Get the WebView user agent on the UI thread
                    initHelper(activity);
                }
            }).start();
        }
    }
    
    /**
     * Takes the same class lock as init, so it waits until the init call that started the thread
     * has returned. The lock is held only while the task is posted.
     */
    private static synchronized void initHelper(Activity activity)
    {
        // A WebView must be created on the UI thread, so the lookup is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This WebView exists only to read the default user-agent string and is destroyed
                // right away.
                WebView webView = new WebView(activity);
                
                String userAgent = webView.getSettings().getUserAgentString();
                webView.destroy();
                webView = null;
                
                // Code waiting on the TorrozaContext.class monitor for s_UserAgent is woken here.
                // Readers must use the same monitor.
                synchronized (TorrozaContext.class)
                {
                    TorrozaContext.s_UserAgent = userAgent;
                    TorrozaContext.class.notifyAll();
                }
            }
        });
    }
    
    /**
     * This method <b>must</b> be called in your activity's
     * {@code onPause} method to pause the TorrozaSDK.
     */
    public static synchronized void pauseTorrozaSDK() {
        // Manage the rules and report threads.
        RuleMgr.pause();
        ReportManager.pause();
    }
    
    /**
     * This method <b>must</b> be called in your activity's
     * {@code onResume} method to resume the TorrozaSDK.
     */
    public static synchronized void resumeTorrozaSDK() {
        // Manage the rules and report threads.
        RuleMgr.resume();
        ReportManager.resume();
    }
    
    /**
     * Set value for internal logging. Default is off.
     * 
     * @param onOff
     *            If true turn on logging.
     */
    public static void setLogging(boolean onOff)
    {
        TorrozaLog.s_LogOff = !onOff;
        TorrozaLog.applyLogging();
    }

    /**
     * Get value for internal logging.
     * 
     * @return Return internal logging value.
     */
    public static boolean isLogging()
    {
        // A null s_LogOff means logging was never configured, which counts as not logging.
        return TorrozaLog.s_LogOff != null && !TorrozaLog.s_LogOff;
    }

    /**
     * Set the features that need support, e.g. {@link #FEATURE_NO_SMS}.
     * 
     * @param allFeatures
     *            Feature names.
     */
    public static void setFeatures(String[] allFeatures)
    {
    	// The array reference is stored as given, so later changes to the caller's array are seen
    	// here. A null array means no feature needs support.
    	featuresNeedSupport = allFeatures;
    }
 
    /**
     * Names match ignoring case. For example, "NO-SMS" matches FEATURE_NO_SMS. A null or unlisted
     * name gives false.
     */
    public static boolean IsFeatureSupportNeeded(String featureName)
    {
    	boolean retVal=false;
    	if (featuresNeedSupport != null) {
    		for(String feature : featuresNeedSupport) {
    			if (feature.equalsIgnoreCase(featureName)) {
    				retVal=true;
    				break;
    			}
    		}
    	}
    	return retVal;
    }
    
    /**
     * Get value for Javascript alerts and prompts.
     * 
     * @return Return is Javascript alerts and prompts are allowed.
     */
    public static boolean areJavascriptPromptsAndAlertsAllowed()
    {
        // The stored Boolean is unboxed, so init or the setter must have run first.
        return s_areJavascriptPromptsAndAlertsAllowed;
    }

    /**
     * Set value for Javascript alerts and prompts.
     * 
     * @param areJavascriptPromptsAndAlertsAllowed
     *            If true allow Javascript alerts and prompts.
     */
    public static void setAreJavascriptPromptsAndAlertsAllowed(boolean areJavascriptPromptsAndAlertsAllowed)
    {
        s_areJavascriptPromptsAndAlertsAllowed = areJavascriptPromptsAndAlertsAllowed;
    }

    /**
     * Set auto action allowed for the {@code adPosition}.
     * @param adPosition
     */
    public static void addAutoActionAllowedPosition(String adPosition) {
    	// The list is created lazily, and a position is stored at most once.
    	if (autoActionAllowedPositions == null)
    		autoActionAllowedPositions = new ArrayList<String>();
    	
    	if (!autoActionAllowedPositions.contains(adPosition)) {
    		autoActionAllowedPositions.add(adPosition);
    	}
    }
    
    /**
     * Remove auto action allowed for the {@code adPosition}.
     * @param adPosition
     */
    public static void removeAutoActionAllowedPosition(String adPosition) {
    	if (autoActionAllowedPositions != null && autoActionAllowedPositions.contains(adPosition))
    		autoActionAllowedPositions.remove(adPosition);
    	
    	// An empty list is reset to null, so null is the only "nothing allowed" state.
    	if (autoActionAllowedPositions != null && autoActionAllowedPositions.isEmpty())
    		autoActionAllowedPositions = null;
    }
    
    /**
     * Check if Auto Action is allowed for the position requested.
     * @param adPosition
     * @return
     */
    public static boolean isAutoActionAllowed(String adPosition) {
    	boolean retVal = false;
    	if (autoActionAllowedPositions != null && autoActionAllowedPositions.contains(adPosition)) {
    		retVal = true;
    	}
    	return retVal;
    }
    
    /** 	
	 * Returns a boolean value indicating whether Coppa is enabled or not
	 * @see {@link #setIsCoppaEnabled(boolean isCoppa)}
	 * @return {@code false} Coppa is currently disabled.
	 */
    public static boolean isCoppaEnabled() {
		// Starts as false, so this can be read before init.
		return s_isCoppaEnabled;
	}
    
    /** 
	 * Enables or disables Coppa, disabled by default.
	 * @param isCoppa
	 * @see {@link #isCoppaEnabled()}
	 */
    public static void setIsCoppaEnabled(boolean isCoppa) {
		s_isCoppaEnabled = isCoppa;
	}
    
    /** 
	 * Returns a boolean value indicating whether Facebook Id is permitted or not
	 * @see {@link #setFacebookIdPermitted(boolean)}
	 * @return {@code false} Facebook Id is currently not permitted.
	 */

	public static boolean isFacebookIdPermitted() {
		// The stored Boolean is unboxed, so init or setFacebookIdPermitted must have run first.
		return s_isFacebookIdPermitted;
	}

	/**
	 * Enables or disables Facebook Id - disabled by default.
	 * 
	 * @param isFacebookIdPermitted
	 * @see {@link #isFacebookIdPermitted()}
	 */
	public static void setFacebookIdPermitted(boolean isFacebookIdPermitted) {
		s_isFacebookIdPermitted = isFacebookIdPermitted;
	}
	
	/**
     * <i>Optional</i> Manually set the DCN.
     * 
     * @param DCN
     *            Application assigned DCN.
     */
    public static void setDCN(String DCN)
    {
        s_DCN = DCN;
    }

    /**
     * Returns the applications DCN.
     * 
     * @return Returns DCN.
     */
    public static String getDCN()
    {
        return s_DCN;
    }

    /**
     * <i>Optional</i> Manually set the MediationURL.
     * 
     * @param mediationURL
     *            Application assigned mediation URL.
     */
    public static void setMediationURL(String mediationURL)
    {
        s_MediationURL = mediationURL;
    }

    /**
     * Returns the applications Mediation URL.
     * 
     * @return Returns Mediation URL.
     */
    public static String getMediationURL()
    {
        return s_MediationURL;
    }

    /**
     * Set company name. (Optional)
     * 
     * @param name
     *            Company name in mixed alphanumeric representation.
     */
    public static void setCompanyName(String name)
    {
        s_Company = name;
    }

    /**
     * Return company name.
     * 
     * @return Return company name.
     */
    public static String getCompanyName()
    {
        return s_Company;
    }

    /**
     * Set Content Network. (Optional)
     * 
     * @param cn
     *            Content network set in mixed alphanumeric representation.
     */
    public static void setCn(String cn)
    {
        s_Cn = cn;
    }

    /**
     * Return Content Network.
     * 
     * @return Return Content Network.
     */
    public static String getCn()
    {
        return s_Cn;
    }

    /**
     * Set application or project name. (Optional)
     * 
     * @param name
     *            Application name in mixed alphanumeric representation.
     */
    public static void setApplicationName(String name)
    {
        s_ApplicationName = name;
    }

    /**
     * Return application name or project name.
     * 
     * @return Return application name or project name.
     */
    public static String getApplicationName()
    {
        return s_ApplicationName;
    }

    /**
     * Set application version. (Optional)
     * 
     * @param version
     *            Application version in mixed alphanumeric representation.
     */
    public static void setApplicationVersion(String version)
    {
        s_ApplicationVersion = version;
    }

    /**
     * Return application version.
     * 
     * @return Return application version.
     */
    public static String getApplicationVersion()
    {
        return s_ApplicationVersion;
    }

    /**
     * Set the users age. (Optional)
     * 
     * @param age
     *            User age from 2 - 120.
     */
    public static void setAge(int age)
    {
        // Values outside 2-120 are ignored, and the previous age, or -1, is kept.
        if (age < 2 || age > 120)
        {
            return;
        }
        s_Age = age;
    }

    /**
     * Return age.
     * 
     * @return User's age if set or -1 if not set.
     */
    public static int getAge()
    {
        return s_Age;
    }

    /**
     * Set whether the user has kids. (Optional)
     * 
     * @param hasKids
     *            True user does have kids otherwise false.
     */
    public static void setHasKids(boolean hasKids)
    {
        HttpUtils.s_HasKids = hasKids;
    }

    /**
     * Return hasKids.
     * 
     * @return Return hasKids.
     */
    public static boolean hasKids()
    {
        return HttpUtils.s_HasKids;
    }

    /**
     * Set user's birthday. (Optional)
     * 
     * @param dob
     *            Use a java.util.Date to hold dob.
     */
    @Deprecated
    public static void setDob(Date dob)
    {
        // With c_Today in year Y, birth years Y-1 and later are rejected. A null date logs the
        // same warning. In both cases the previous birthday is kept.
        if (dob == null || dob.getYear() + 1900 >= c_Today.get(Calendar.YEAR) - 1)
        {
            TorrozaLog.w("setDob: Are you really less than 2 years old?");
            return;
        }
        // Date years count from 1900. Date months are 0-based like Calendar months, so the month
        // passes through unchanged.
        s_Birthday = new GregorianCalendar(dob.getYear() + 1900, dob.getMonth(), dob.getDate());
    }

    /**
     * Set user's birthday. (Optional)
     * 
     * @param birthday
     *            Use a GregorianCalendar to hold birthday.
     */
    public static void setBirthday(GregorianCalendar birthday)
    {
        int age = 0;
        if (birthday == null)
        {
            s_Birthday = null;
        }
        else
        {
            // Age is the difference in years only, ignoring month and day. For example, in year Y
            // a birth year of Y-4 gives age 4, which clears the birthday.
            age = c_Today.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
            // Unlike setAge, out-of-range input clears the stored birthday instead of keeping the
            // old one.
            if (age < 5 || age > 100)
            {
                TorrozaLog.w(TAG, "setBirthday bad input: Are you really " + age + " years old?");
                s_Birthday = null;
            }
            else
                s_Birthday = birthday;
        }
    }

    /**
     * Set user's birthday. (Optional)
     * 
     * @param year
     *            4 digit year in range 1900 to 2100
     * @param month
     *            1 - 12, 1 == Jan 12 == Dec
     * @param day
     *            1 - 31
     */
    public static void setBirthday(int year, int month, int day)
    {
        // Only the ranges are checked, not days per month. The month is shifted from 1-12 to
        // Calendar's 0-11, and the result still passes the age check.
        if (year < 1900 || year > 2100 || month < 1 || month > 12 || day < 1 || day > 31)
            s_Birthday = null;
        else
            setBirthday(new GregorianCalendar(year, month - 1, day));
    }

    /**
     * Get user's birthday.
     * 
     * @return User's birthday or null if not set.
     */
    @Deprecated
    public static Date getDob()
    {
        // A new Date is built on each call, so changes to it do not reach s_Birthday.
        if (s_Birthday != null)
            return new Date(s_Birthday.get(Calendar.YEAR) - 1900, s_Birthday.get(Calendar.MONTH), s_Birthday.get(Calendar.DAY_OF_MONTH));
        else
            return null;
    }

    /**
     * Get user's birthday.
     * 
     * @return User's birthday or null if not set.
     */
    public static GregorianCalendar getBirthday()
    {
        return s_Birthday;
    }

    /**
     * Set user's city. (Optional)
     * 
     * @param city
     *            User's city in mixed alphanumeric characters.
     */
    public static void setCity(String city)
    {
        s_City = city;
    }

    /**
     * Get user's city.
     * 
     * @return User's city.
     */
    public static String getCity()
    {
        return s_City;
    }

    /**
     * Set user's designated market area. (optional)
     * 
     * @param designatedMarketArea
     *            User's designated market area in number representation.
     */
    public static void setDesignatedMarketArea(String designatedMarketArea)
    {
        s_DesignMarketArea = designatedMarketArea;
    }

    /**
     * Get user's designated market area.
     * 
     * @return User's designated market area.
     */
    public static String getDesignatedMarketArea()
    {
        return s_DesignMarketArea;
    }

    /**
     * Set user's state. (optional)
     * 
     * @param state
     *            User's state in mixed alphanumeric characters.
     */
    public static void setState(String state)
    {
        s_State = state;
    }

    /**
     * Get user's state.
     * 
     * @return User's state.
     */
    public static String getState()
    {
        return s_State;
    }

    /**
     * Set user's zip code or postal code. (Optional)
     * 
     * @param postalCode
     *            User's zip code in full characters (without space if applicable) as mixed alphanumeric.
     */
    public static void setPostalCode(String postalCode)
    {
        s_PostalCode = postalCode;
    }

    /**
     * Get user's postal code.
     * 
     * @return User's postal code.
     */
    public static String getPostalCode()
    {
        return s_PostalCode;
    }

    /**
     * Set user's country. (Optional)
     * 
     * @param country
     *            Country in ALPHA-3 format (eg. JPN). Trimmed to at most 4 characters.
     */
    public static void setCountryCode(String country)
    {
        // For example, "JAPAN" is stored as "JAPA".
        if (country != null && country.length() > 4)
            country = country.substring(0, 4);
        s_Country = country;
    }

    /**
     * Get user's country code.
     * 
     * @return Country in ALPHA-3 format (eg. JPN)
     */
    public static String getCountryCode()
    {
        return s_Country;
    }

    /**
     * Set user's ethnicity. (Optional)
     * 
     * @param ethnicity
     *            User ethnicity selected from predefined options.
     */
    public static void setEthnicity(Ethnicity ethnicity)
    {
        s_Ethnicity = ethnicity;
    }

    /**
     * Get user's ethnicity.
     * 
     * @return User's ethnicity.
     */
    public static Ethnicity getEthnicity()
    {
        return s_Ethnicity;
    }

    /**
     * Set user's gender. (Optional)
     * 
     * @param gender
     *            User gender selected from predefined options.
     */
    public static void setGender(Gender gender)
    {
        s_Gender = gender;
    }

    /**
     * Get user's gender.
     * 
     * @return User's gender.
     */
    public static Gender getGender()
    {
        return s_Gender;
    }

    /**
     * Set user's marital status. (Optional)
     * 
     * @param marital
     *            User marital status selected from predefined options.
     */
    public static void setMarital(MaritalStatus marital)
    {
        s_Marital = marital;
    }

    /**
     * Get user's marital status.
     * 
     * @return User's marital status.
     */
    public static MaritalStatus getMarital()
    {
        return s_Marital;
    }

    /**
     * Set user's household income. (Optional)
     * 
     * @param householdIncome
     *            User household income selected from predefined options.
     */
    public static void setHouseholdIncome(int householdIncome)
    {
        s_HouseHoldIncome = householdIncome;
    }

    /**
     * Get user's household income.
     * 
     * @return User's household income.
     */
    public static int getHouseholdIncome()
    {
        return s_HouseHoldIncome;
    }

    /**
     * Set keywords. (Optional)
     * 
     * @param keywords
     *            Keywords that your app wishes to promote in mixed alphanumeric representation. Keywords will be trimmed to a maximum of 256 characters.
     */
    public static void setKeywords(String keywords)
    {
        s_Keywords = validateKeywords(keywords);
    }

    /** @exclude */
    private static String validateKeywords(String keywords)
    {
        // Input of 256 characters or fewer is returned unchanged. Longer input is split on commas,
        // empty entries are dropped, and whole keywords are kept while the total, commas included,
        // stays within 256.
        if (keywords != null && keywords.length() > 256)
        {
            String[] splitted = keywords.split(",");
            int currentSize = 0;
            String temp = "";

            for (String str : splitted)
            {
                int len = str.length();
                if (len > 0)
                {
                    // The +1 counts the comma that will join this keyword to the previous one. For
                    // example, kept keywords of 250 and 3 characters give 250 + 1 + 3 = 254.
                    if (currentSize > 0)
                        currentSize += 1;
                    currentSize += len;

                    // Stops at the first keyword that overflows, even if later ones would fit. A
                    // single first keyword longer than 256 yields an empty string.
                    if (currentSize > 256)
                        break; // break on first key word beyond limit

                    if (temp.length() > 0)
                        temp += ",";
                    temp += str;
                }
            }
            keywords = temp;
        }
        return keywords;
    }

    /**
     * Get keywords.
     * 
     * @return Keywords that your app wishes to promote.
     * 
     */
    public static String getKeywords()
    {
        return s_Keywords;
    }

    /**
     * Set additional key value pair attributes. (Optional)
     * 
     * @param key
     *            Additional attribute tag parameter.
     * @param value
     *            Additional attribute value parameter.
     */
    public synchronized static void addCustomAttribute(String key, String value)
    {
        // The table is created even when the pair is skipped. Null keys or values are skipped
        // because Hashtable rejects nulls.
        if (s_ExtraParameters == null)
            s_ExtraParameters = new Hashtable<String, String>();
        if (key != null && value != null)
            s_ExtraParameters.put(key, value);
    }
    
    /**
     * Set additional key value pair impressions group below. (Optional)
     * 
     * @param position
     *            position name or parameter.
     * @param impressionGroup
     *            impression group name.
     */
    public synchronized static void addImpressionGroup(String position, String impressionGroup)
    {
        if (s_ImpressionGroups == null)
            s_ImpressionGroups = new Hashtable<String, String>();
        // Empty or null positions and groups are ignored.
        if (!TextUtils.isEmpty(position) && !TextUtils.isEmpty(impressionGroup))
            s_ImpressionGroups.put(position, impressionGroup);
    }
    
    /** @exclude */
    public static Hashtable<String, String> getImpressionsGroups() {
    	// Returns the live table, which is null until addImpressionGroup has been called.
    	return s_ImpressionGroups;
    }

    /**
     * Set additional key value pair attributes. (Optional)
     * 
     * @param extraParamHashtable
     *            Additional attribute tag parameter hash table of key value pairs.
     */
    public synchronized static void setExtraParameters(Hashtable<String, String> extraParamHashtable)
    {
        // Replaces the whole table, including attributes added earlier, and keeps the caller's
        // table by reference. After a null, addCustomAttribute starts a new table.
        s_ExtraParameters = extraParamHashtable;
    }

    /**
     * Return extra parameters hash table.
     * 
     * @return Return Additional attribute tag parameter hash table of key value pairs.
     */
    public synchronized static Hashtable<String, String> getExtraParameters()
    {
        // Returns the live table, not a copy.
        return s_ExtraParameters;
    }

    /**
     * Area code for user requesting service. (Optional)
     * 
     * @param areaCode
     *            User's 3 digit area code represented in number or alphanumeric format.
     */
    @Deprecated
    public static void setAreaCode(String areaCode)
    {
        // Writes the same field as setRequestAreaCode.
        s_ReqAreaCode = areaCode;
    }

    /**
     * Get user's area code.
     * 
     * @return User's area code.
     */
    @Deprecated
    public static String getAreaCode()
    {
        return s_ReqAreaCode;
    }

    /**
     * Area code for user requesting service. (Optional)
     * 
     * @param reqAreaCode
     *            User's 3 digit area code represented in number or alphanumeric format.
     */
    public static void setRequestAreaCode(String reqAreaCode)
    {
        s_ReqAreaCode = reqAreaCode;
    }

    /**
     * Get area code requesting service.
     * 
     * @return User's area code.
     */
    public static String getRequestAreaCode()
    {
        return s_ReqAreaCode;
    }

    /**
     * Set user's zip code or postal code for user requesting service. (Optional)
     * 
     * @param reqPostalCode
     *            User's zip code in full characters (without space if applicable) as mixed alphanumeric.
     */
    public static void setRequestPostalCode(String reqPostalCode)
    {
        s_ReqPostalCode = reqPostalCode;
    }

    /**
     * Get user's postal code for user requesting service.
     * 
     * @return User's postal code.
     */
    public static String getRequestPostalCode()
    {
        return s_ReqPostalCode;
    }

    /**
     * Set keywords for user requesting service. (Optional)
     * 
     * @param reqKeywords
     *            Keywords that your app wishes to promote in mixed alphanumeric representation. Keywords will be trimmed to a maximum of 256 characters.
     */
    public static void setRequestKeywords(String reqKeywords)
    {
        s_ReqKeywords = validateKeywords(reqKeywords);
    }

    /**
     * Get keywords for user requesting service.
     * 
     * @return Keywords that your app wishes to promote.
     * 
     */
    public static String getRequestKeywords()
    {
        return s_ReqKeywords;
    }

    /**
     * Configure the streaming heuristic value for video. (Optional)
     * 
     * @param heuristicMB
     *            Minimum: 0, Maximum: 24, Default: 9 units in MB.
     */
    public static void setVideoHeuristic(int heuristicMB)
    {
        // Clamped to 0-24. For example, 30 becomes 24 and -5 becomes 0.
        if (heuristicMB > 24)
            s_Heuristic = 24;
        else if (heuristicMB < 0)
            s_Heuristic = 0;
        else
            s_Heuristic = heuristicMB;
    }

    /**
     * Get Streaming heuristic for user's video.
     * 
     * @return Return heuristic in MB.
     */
    public static int getVideoHeuristic()
    {
        return s_Heuristic;
    }

    /**
     * Get location awareness value. (Optional)
     * 
     * @return Return location awareness value.
     */
    public static DeviceLocation getLocationAwareness()
    {
        return s_LocationAwareness;
    }

    /**
     * Set location awareness. (Optional)
     * 
     * @param localAware
     *            Device location setting.
     */
    public static void setLocationAwareness(DeviceLocation localAware)
    {
        s_LocationAwareness = localAware;
    }
    
    /**
     * Accessor to the shared manager instance.
     * 
     * @deprecated Static methods have been added to makes this redundant.
     * 
     * @return Static {@link TorrozaAdManager} object.
     */
    @Deprecated
    public static TorrozaAdManager sharedInstance()
    {
        return s_SharedInstance;
    }

    /**
     * enum to manage Ethnicity property
     */
    public enum Ethnicity
    {
        /**
         * toString returns the display name, which can differ from name(). For example,
         * African_American prints as "African-American".
         */
        African_American("African-American", "0"), Asian("Asian", "1"), Hispanic("Hispanic", "2"), White("White", "3"), Other("Other", "4");

        private final String m_Name;
        private final String m_Code;

        private Ethnicity(String name, String code)
        {
            m_Name = name;
            m_Code = code;
        }

        @Override
        public String toString()
        {
            return m_Name;
        }

        /**
         * Ethnicity value
         * 
         * @return 0 African-American<br>
         *         1 Asian<br>
         *         2 Hispanic<br>
         *         3 White<br>
         *         4 Other
         */
        public String code()
        {
            return m_Code;
        }
    }

    /**
     * enum to manage Gender property
     */
    public enum Gender
    {
        /**
         * toString returns the display name, and code() returns the single-letter code.
         */
        Male("Male", "M"), Female("Female", "F"), Other("Other", "O");

        private final String m_Name;
        private final String m_Code;

        private Gender(String name, String code)
        {
            m_Name = name;
            m_Code = code;
        }

        @Override
        public String toString()
        {
            return m_Name;
        }

        /**
         * Gender value
         * 
         * @return M Male<br>
         *         F Female<br>
         *         O Other
         */
        public String code()
        {
            return m_Code;
        }
    }
    
    public static void setIsPopupDisplayed(boolean value)
    {
    	isPopupDisplayed = value;
    }
    
    public static boolean getIsPopupDisplayed()
    {
    	return isPopupDisplayed;
    }
    
    public static void setIsMediation(boolean value)
    {
    	isMediation = value;
    }
    
    public static boolean getIsMediation()
    {
    	return isMediation;
    }

    /**
     * enum to manage Marital Status property
     */
    public enum MaritalStatus
    {
        /**
         * toString returns the display name, and code() returns the single-letter code.
         */
        Single("Single", "S"), Married("Married", "M"), Divorced("Divorced", "D"), Other("Other", "O");

        private final String m_Status;
        private final String m_Code;

        private MaritalStatus(String status, String code)
        {
            m_Status = status;
            m_Code = code;
        }

        @Override
        public String toString()
        {
            return m_Status;
        }

        /**
         * Marital status value
         * 
         * @return S Single<br>
         *         M Married<br>
         *         D Divorced<br>
         *         O Other
         */
        public String code()
        {
            return m_Code;
        }
    }

}
