package com.torroza.android.rules;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one ad request's tag identifiers and request settings, as the rules list them for a
 * position.
 */
public class AdTag {
	
	public String name;		//adTag name from rules
	public String networkId;	//adTag networkId
	public String siteId;		//adTag siteId
	public String siteName;
	public String tagId;
	public String adSpaceId;	//adTag adSpaceId
	public String adSpaceName;
	
	public String adRequestUrl;
	public String adGetParams;
	public String adPostParams;
	public String adValidateRegex;
	
	public boolean useSDK;		//adTag useSDK
	
	/**
	 * Requires "name" and "networkId". The other strings default to "", so adPostParams and
	 * adValidateRegex can be read without a null check.
	 */
	static AdTag fromJson(JSONObject json) throws JSONException {
		AdTag tag = new AdTag();
		tag.name = json.getString("name");
		tag.networkId = json.getString("networkId");
		tag.siteId = json.optString("siteId");
		tag.siteName = json.optString("siteName");
		tag.tagId = json.optString("tagId");
		tag.adSpaceId = json.optString("adSpaceId");
		tag.adSpaceName = json.optString("adSpaceName");
		tag.adRequestUrl = json.optString("adRequestUrl");
		tag.adGetParams = json.optString("adGetParams");
		tag.adPostParams = json.optString("adPostParams");
		tag.adValidateRegex = json.optString("adValidateRegex");
		tag.useSDK = json.optBoolean("useSDK", false);
		return tag;
	}
}
