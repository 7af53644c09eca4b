package com.torroza.android.v2;

/**
 * Holds one ad request's tag identifiers and request settings; all fields are package-private.
 */
public class AdRequestModel {
	
	String name;		//adTag name from rules
	String networkId;	//adTag networkId
	String siteId;		//adTag siteId
	String siteName;
	String tagId;
	String adSpaceId;	//adTag adSpaceId
	String adSpaceName;
	
	String adRequestUrl;
	String adGetParams;
	String adPostParams;
	String adValidateRegex;
	
	boolean useSDK;		//adTag useSDK
	
	
	
}
