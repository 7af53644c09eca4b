/*
 * Records one ad-network request result for reporting, taking its status, tag ID and response time
 * from the given TagInfo.
 */
package com.torroza.android.reports2;

import com.torroza.android.v2.TagInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AdNetRequest {
    static int s_objSeq = 0;
    int objSeq, adSequence=-1, responseTime;
    TagInfo tagInfo;
    String aGuid;
    public AdNetRequest(TagInfo ti) {
        tagInfo = ti;
        // Read once at construction, so later changes to the TagInfo's response time do not reach
        // the report.
        responseTime = (int)ti.getResponseTime();
    }

    public AdNetRequest(TagInfo ti, String aGuid) {
        this(ti);
        this.aGuid = aGuid;
    }

    /**
     * Status and tag are read from tagInfo at call time.
     */
    JSONObject toJson()throws JSONException {
        JSONObject json = new JSONObject();
        json.put("a",aGuid);
        json.put("status",tagInfo.status);
        json.put("tag",tagInfo.adTag.tagId);
        json.put("resp",responseTime);

        return json;
    }

    public void setAGuid(String aGuid) {
        this.aGuid = aGuid;
    }
}
