package com.torroza.android.reports2;

import android.content.Context;

import com.torroza.android.v2.TagInfo;

public class ReportManager {
	public static void start(Context context) { throw new UnsupportedOperationException("TODO"); }
	public static void pause() { throw new UnsupportedOperationException("TODO"); }
	public static void resume() { throw new UnsupportedOperationException("TODO"); }
	public static AdService2 getService(String position) { throw new UnsupportedOperationException("TODO"); }
	public static long getTimestamp() { throw new UnsupportedOperationException("TODO"); }
	public static void addAdNetRequest(AdService2 service, TagInfo tagInfo, int status) { throw new UnsupportedOperationException("TODO"); }
	public static void requestCompleted(AdService2 service) { throw new UnsupportedOperationException("TODO"); }
	public static void addDisplayEvent(AdService2 service, TagInfo tagInfo) { throw new UnsupportedOperationException("TODO"); }
	public static void addDisplayEvent(AdService2 service, AdDisplay display) { throw new UnsupportedOperationException("TODO"); }
	public static boolean addClickEvent(AdService2 service, AdClick click) { throw new UnsupportedOperationException("TODO"); }
	public static void addClickEvent(AdService2 service, TagInfo tagInfo) { throw new UnsupportedOperationException("TODO"); }
	static void setFlushing(boolean flushing) { throw new UnsupportedOperationException("TODO"); }
	static void reportFlushFinished(boolean success) { throw new UnsupportedOperationException("TODO"); }
	static String getReportServlet() { throw new UnsupportedOperationException("TODO"); }
}
