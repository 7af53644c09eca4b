/*
 * Records the ad tag, status, timing and position of one ad-network request.
 */
package com.torroza.android.v2;

import com.torroza.android.rules.AdTag;

public class TagInfo{
	
	public AdTag adTag;
	public int status;
	public String buyer;
	public long timestamp;
	public long responseTime;
	public String pru;
	public String positionName;
	
	public TagInfo() {		
	}
	

	public TagInfo(String posName, AdTag _adTag) {
		positionName = posName;
		adTag = _adTag;
	}
	
	public TagInfo(int status, long timestamp, AdTag _adTag) {
		this.status = status;
		this.timestamp = timestamp;
		adTag = _adTag;
	}
	
	/**
	 * Holds elapsed milliseconds, or the fixed 7500 limit when the attempt timed out.
	 */
	public void setResponseTime(long duration) {
		responseTime = duration;		
	}
	
	public long getResponseTime(){
		return responseTime;
	}

}
