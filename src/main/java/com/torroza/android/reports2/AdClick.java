/*
 * Records one ad click for reporting, stamped with ReportManager's time when the object is built
 * and turned into JSON with short keys.
 */
package com.torroza.android.reports2;

import org.json.JSONException;
import org.json.JSONObject;

public class AdClick {
    String aGuid;
    /**
     * A field initializer runs before either constructor body, so both constructors stamp the
     * click time.
     */
    long timestamp = ReportManager.getTimestamp();
    long reqId;
    String zone;
    String tag;

    public AdClick(String zone, String tag) {
        this.zone = zone;
        this.tag = tag;
    }

    public AdClick(String zone, String tag, String aGuid) {
        this(zone, tag);
        this.aGuid = aGuid;
    }

    /**
     * reqId is written as 0 unless code in this package sets it.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("a", aGuid);
        json.put("ts", timestamp);
        json.put("r", reqId);
        json.put("zone", zone);
        json.put("tag", tag);
        return json;
    }

    public void setAGuid(String aGuid) {
        this.aGuid = aGuid;
    }
}
