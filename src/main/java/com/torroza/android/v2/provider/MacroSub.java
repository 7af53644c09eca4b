/*
 * Expands macros of the form ^{TOKEN,default} inside a string such as an ad URL. macroSub reads
 * the device location and hands it to macroSubImpl. macroSubImpl replaces each macro with a live
 * value: location for LAT and LNG, network type for NET, session depth for SD, and the caller's
 * RID entry for RID. If no live value applies, the text after the comma is used.
 */
package com.torroza.android.v2.provider;

import android.location.Location;

import com.torroza.android.DeviceLocation;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.internal.SessionDepthManager;
import com.torroza.android.rules.RuleMgr;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacroSub {
  public MacroSub() {
  }
  static final String MSV_VERSION = "1";
  /**
   * Group 1 is the upper-case token and group 2 is the default text up to the first closing brace.
   */
  static final String WHOLE_REGEX = "\\^\\{([A-Z]+?),(.*?)\\}";

  static Pattern s_pattern;

  /**
   * @return always true
   */
  public boolean isMacroSubEnabled() {
    return true;
  }

  /**
   * @param str
   *          "http://server?lat=123&lng=456...etc"
   * @return with macros substituted, or their default value, or "" instead.
   */
  public static String macroSub(String str, HashMap macroSubs) {
    DeviceLocation loc = TorrozaAdManager.getLocationAwareness();
    Location location = null;
    if (loc != null)
      location = loc.getLocation();
    Loc nxloc = null;
    if (location != null)
      nxloc = new Loc(location.getLatitude(), location.getLongitude());
    return macroSubImpl( str, nxloc, macroSubs);
  }

  static String macroSubImpl(String string, Loc loc, HashMap macroSubs) {
	int sessionDepth = SessionDepthManager.getSessionDepth();
    // Compiled on first use and kept for later calls.
    if (s_pattern == null)
      s_pattern = Pattern.compile(WHOLE_REGEX);
    StringBuffer sb = new StringBuffer(string);
    Matcher m = s_pattern.matcher(sb);
    // The buffer is edited in place, so each pass searches again from the start with a new
    // matcher. Example: "lat=^{LAT,0}" becomes "lat=12.5" with a location at latitude 12.5, and
    // "lat=0" without one.
    while (m.find(0)) {
      String tok = m.group(1);
      String val = m.group(2);


      if ("LAT".equals(tok)) {
        if (loc != null)
          val = "" + loc.lat;
      } else if ("LNG".equals(tok)) {
        if (loc != null)
          val = "" + loc.lng;
      } else if ("NET".equals(tok)) {
    	val = "" + TorrozaContext.getNetType();
	  } else if ("SD".equals(tok)) {
		int ruleSessionDepth = RuleMgr.getMaxSessionDepth();
    	// A depth above the rule maximum is reported as 0. Because the local variable is
    	// overwritten, later SD macros in the same string also get 0.
    	if (sessionDepth > ruleSessionDepth)
    		sessionDepth = 0;
    	val = "" + sessionDepth;
      } else if(macroSubs != null) {
    	// Only RID draws on the map. Any other unknown token keeps its default.
    	String aGuid = (String) macroSubs.get("RID");
    	  
      	if ("RID".equals(tok) && aGuid != null) {
      		val = aGuid;
      	}
      }

      if (val == null)
        val = "";
      int start = m.start();
      int end = m.end();
      sb.replace(start, end, val);
      m = s_pattern.matcher(sb);
    }
    TorrozaLog.i("string after macro sub: " + sb);
    return sb.toString();
  }

  public static String getMsvVersion() {
    return MSV_VERSION;
  }

  public static class Loc {
    public double lat;
    public double lng;

    public Loc(double lat, double lng) {
      this.lat = lat;
      this.lng = lng;
    }

  }
}
