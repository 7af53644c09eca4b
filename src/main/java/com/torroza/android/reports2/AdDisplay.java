/*
 * Records one ad display for reporting, with the time taken in the constructor, optional real-time
 * bidding details from setRTB, and a JSON form built by toJson.
 */
package com.torroza.android.reports2;

import org.json.JSONException;
import org.json.JSONObject;

public class AdDisplay {
    String aGuid;
    long timestamp;
    long reqId;
    String zone;
    String tag;
    /**
     * Null until setRTB is called; org.json's put removes the key for a null value, so these keys
     * are then left out of the JSON.
     */
    String buyer, pru;

    public AdDisplay(String zone, String tag) {
        this.zone = zone;
        this.tag = tag;
        timestamp = ReportManager.getTimestamp();
    }

    /**
     * Chains to the two-argument constructor, so the timestamp is set here too.
     */
    public AdDisplay(String zone, String tag_id, String aGuid) {
        this(zone, tag_id);
        this.aGuid = aGuid;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("a",aGuid);
        json.put("ts",timestamp);
        json.put("r",reqId);
        json.put("zone",zone);
        json.put("tag",tag);
        json.put("buyer",buyer);
        json.put("pru",pru);

        return json;
    }

    /**
     * Takes pru first and buyer second.
     */
    public void setRTB(String pru, String buyer) {
        this.pru = pru;
        this.buyer = buyer;
    }

    public void setAGuid(String aGuid) {
        this.aGuid = aGuid;
    }
}
