/*
 * Extends the tag record with the state one interstitial attempt needs: the activity, handler,
 * provider and received and displayed flags, plus the result codes used in reports.
 */
package com.torroza.android.v2;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;

import com.torroza.android.internal.Ad;
import com.torroza.android.reports2.AdService2;
import com.torroza.android.v2.provider.BranchingProvider;
import com.torroza.android.v2.provider.interstitial.InterstitialProvider;

public class Task extends TagInfo {

	public Activity appActivity;

	public InterstitialType m_Type;
	public Handler handler;
	/**
	 * The fetcher sets this on success, and display requires it.
	 */
	public boolean isReceived;

	//Per interstitial variables
	public boolean displayed;

	public ViewGroup m_View;
	public BranchingProvider provider;
	public AdService2 adService;
	public Ad ad;
	public InterstitialProvider interstitialProvider;
	
	//TODO: consolidate source and positionName so only one is used
	public String source;

	//Action results
	public static final int AD_RECEIVED =  1;
	/**
	 * Failures are negative; the fetcher reports AD_TIMEOUT when its timer fires and AD_RECEIVED
	 * on success.
	 */
	public static final int AD_FAILED	= -1;
	public static final int AD_TIMEOUT	= -2;
	public static final int AD_ERROR	= -3;


	public enum InterstitialType {
		View,
		Extern,
		Video
	}

}
