package com.torroza.android.rules;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One set of delivery rules from the mediation server: the positions with their ad tags, and how
 * often rules and reports are fetched and sent.
 */
public class Rule {

	private String dcn;
	public AdMaxPosition[] positions;
	/** Records that make a report flush early. */
	public int reportBatchSize;
	/** Milliseconds between report flushes. */
	public int reportFrequency;
	/** Milliseconds until the rules are fetched again. */
	private int timeToLive;
	private int maxSessionDepth;

	/**
	 * Requires "dcn" and "positions"; a missing key or a malformed position throws JSONException.
	 * The other values default to those RuleMgr uses without rules, and the time to live to an
	 * hour.
	 */
	public static Rule fromJson(String jsonStr) throws JSONException {
		JSONObject json = new JSONObject(jsonStr);
		Rule rule = new Rule();
		rule.dcn = json.getString("dcn");
		rule.reportBatchSize = json.optInt("reportBatchSize", 10);
		rule.reportFrequency = json.optInt("reportFrequency", 180000);
		rule.timeToLive = json.optInt("timeToLive", 3600000);
		rule.maxSessionDepth = json.optInt("maxSessionDepth", 10);

		JSONArray positions = json.getJSONArray("positions");
		rule.positions = new AdMaxPosition[positions.length()];
		for (int i = 0; i < positions.length(); i++) {
			rule.positions[i] = AdMaxPosition.fromJson(positions.getJSONObject(i));
		}
		return rule;
	}

	public String getDCN() {
		return dcn;
	}

	public int getTimeToLive() {
		return timeToLive;
	}

	public int getMaxSessionDepth() {
		return maxSessionDepth;
	}
}
