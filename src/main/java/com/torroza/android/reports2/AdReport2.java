package com.torroza.android.reports2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The records one flush uploads, each already in its JSON form as ReportPersistMgr stored it.
 */
class AdReport2 {
	List<JSONObject> reqs = new ArrayList<JSONObject>();
	List<JSONObject> displays = new ArrayList<JSONObject>();
	List<JSONObject> clicks = new ArrayList<JSONObject>();

	/**
	 * {"reqs":[...],"displays":[...],"clicks":[...]}; each zone is written as "zone":"<position>",
	 * which ReportSender's impression groups look for.
	 */
	String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("reqs", new JSONArray(reqs));
		json.put("displays", new JSONArray(displays));
		json.put("clicks", new JSONArray(clicks));
		return json.toString();
	}
}
