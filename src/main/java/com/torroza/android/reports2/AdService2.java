package com.torroza.android.reports2;

import com.torroza.android.TorrozaAdView;
import com.torroza.android.v2.TagInfo;

public class AdService2 {
	public final String position;
	AdService2(String position) { this.position = position; throw new UnsupportedOperationException("TODO"); }
	public long getTimestamp() { throw new UnsupportedOperationException("TODO"); }
	public String getAGuid() { throw new UnsupportedOperationException("TODO"); }
	public void setAGuid(String aGuid) { throw new UnsupportedOperationException("TODO"); }
	public void readyToReport() { throw new UnsupportedOperationException("TODO"); }
	public void setRTB(String pru, String buyer) { throw new UnsupportedOperationException("TODO"); }
	public void addAdNetRequest(TagInfo tagInfo) { throw new UnsupportedOperationException("TODO"); }
	public void setAdView(TorrozaAdView adView) { throw new UnsupportedOperationException("TODO"); }
}
