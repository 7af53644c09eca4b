/*
 * Fetches interstitial ad markup over HTTP and hands it to a branching provider chosen by what the
 * markup contains. getAd requests the tag's URL through requestMarkup and passes a 200 or 201 body
 * to handleContent. handleContent picks a VAST, MRAID or ORMMA provider and stores it on the task.
 * getAd then records the status and response time and fires the received or failed event. The
 * instance display later delegates to the stored provider, while the static display and dismiss
 * work on tasks kept in s_TaskMap by position and share the class lock.
 */
package com.torroza.android.v2.provider.interstitial;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.torroza.android.TorrozaActivity;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.internal.Ad;
import com.torroza.android.internal.MraidAdLayout;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.internal.OrmmaAdLayout;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.rules.AdTag;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.BaseProvider;
import com.torroza.android.v2.provider.BranchingProvider;
import com.torroza.android.v2.provider.MacroSub;
import com.torroza.android.v2.provider.MraidBranchingProvider;
import com.torroza.android.v2.provider.OrmmaBranchingProvider;
import com.torroza.android.v2.provider.VastBranchingProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TorrozaInterstitialProvider extends BaseProvider implements InterstitialProvider {
	
	static final String TAG = "NexIntProv";
	public final static int AD_TIMEOUT = 7500;
	BranchingProvider provider;
	
	/**
	 * Holds tasks by ad position. The static display and dismiss read from it and never remove
	 * entries.
	 */
	public static HashMap<String, Task> s_TaskMap = new HashMap<String,Task>();

	private static Pattern s_AdPattern = null;
	private static Pattern s_VastPattern = null;
	
	/**
	 * Returns null when no task is stored for the position. A View task shows its prepared view as
	 * the interstitial, and a Video task is initialised on the activity before its layout's view
	 * becomes the content view.
	 */
	public static synchronized Task display(TorrozaActivity torrozaActivity, String pos) {
		Task task = s_TaskMap.get(pos);
		if (task == null) {
			return null;
		}
		
		switch (task.m_Type) {
		case View:
			torrozaActivity.setInterstitialContentView(task.m_View);
			break;
		case Video:

			task.ad.init(torrozaActivity);
			View surface = task.ad.getLayout(torrozaActivity).getView();
			
			torrozaActivity.setContentView(surface);
			
			break;
		}
		
		return task;
	}
	
	/**
	 * Clears only View-type tasks whose view is an ORMMA or MRAID layout. Other tasks are left
	 * untouched, and the map entry stays in place.
	 */
	public static synchronized void dismiss(String pos) {

		TorrozaLog.d(TAG, "dismiss");
		
		Task task = s_TaskMap.get(pos);
		
		if (task == null) {
			return;
		}
		
		// call this in interstitial dismiss event
		if (task.m_Type == Task.InterstitialType.View) {
			if (task.m_View != null && task.m_View instanceof OrmmaAdLayout) {
				TorrozaLog.i("OrmmaView clear view");
				((OrmmaAdLayout)task.m_View).clearOrmmaView();
			} else if (task.m_View != null && task.m_View instanceof MraidAdLayout) {
				TorrozaLog.i("MraidView clear view");
				((MraidAdLayout)task.m_View).clearMraidView();
			}
		}
	}

	@Override
	public synchronized void getAd(Context ctx, Task task) {

		if (task == null || task.adTag == null) {
			TorrozaLog.w("task or adTag is null, skipping getAd");
		    return;
		}
		
		// The timestamp modulo 10000 keeps its last four digits in the log tag, so 1700000012345
		// becomes 2345.
		String subTag = "NexIntProv " + task.adTag.name + " " + (task.timestamp % 10000);
		TorrozaLog.d(subTag, "entering getAd");
		// ctx must be an Activity: the cast sits outside the try, so any other Context throws out
		// of getAd.
		task.appActivity = (Activity)ctx;
		
		AdTag tag = task.adTag;
		// A random UUID with its dashes removed gives 32 hex characters, which become the RID
		// macro and later the ad's aGuid.
		String aGuid = UUID.randomUUID().toString().replace("-",""); 
		int status = Task.AD_ERROR;
		// The request's start and the response's arrival.
		long[] times = new long[2];
        
		try { 
			//
			// connect timeout depends on mediation mode and network type
			//
			int connectTimeout = 0;
			// In mediation mode the connect timeout is 2000 ms for net type 0 and 4000 ms for net
			// type 1, and other net types leave it at 0. Outside mediation it is AD_TIMEOUT. The
			// read timeout is always AD_TIMEOUT.
			if (TorrozaAdManager.getIsMediation()) {
				if(TorrozaContext.getNetType() == 0){
					connectTimeout = 2000;
				}else if(TorrozaContext.getNetType() == 1){
					connectTimeout = 4000;
				}
			} else {
				connectTimeout = AD_TIMEOUT;
			}
			String strResponse = requestMarkup(subTag, tag, aGuid, connectTimeout, AD_TIMEOUT, times);
			// A null response, meaning a status other than 200 or 201, leaves the status at
			// AD_ERROR.
			if (strResponse != null) {
	        	status = handleContent(strResponse, task);
			}
		}
		catch (SocketTimeoutException e) {
			TorrozaLog.d(subTag, "caught "+e);
			status = Task.AD_TIMEOUT;
		} catch (UnknownHostException e) {
			TorrozaLog.d(subTag, "caught "+e);
			status = Task.AD_ERROR;
		} catch (SocketException e) {
			TorrozaLog.d(subTag, "caught "+e);
			status = Task.AD_ERROR;
		} catch (Exception e) {
			TorrozaLog.d(subTag, "caught "+e);
			status = Task.AD_ERROR;
		}
		
		switch (status) {
			case Task.AD_RECEIVED:
				TorrozaLog.d(subTag, "status AD_RECEIVED");
				break;
			case Task.AD_ERROR:
				TorrozaLog.d(subTag, "status AD_ERROR");
				break;
			case Task.AD_TIMEOUT:
				TorrozaLog.d(subTag, "status AD_TIMEOUT");
				break;
			case Task.AD_FAILED:
				TorrozaLog.d(subTag, "status AD_FAILED");
				break;
		}

		// Status and the aGuid are set before the event fires, so listeners see the final values.
		task.status = status;
		if (task.ad != null) {
			task.ad.setAGuid(aGuid); 
		}
        
        // If the request throws before a response, the arrival stays 0 and the difference is
        // negative.
        long responseTime = times[1] - times[0];
        task.setResponseTime(responseTime);
		
        if (status == Task.AD_RECEIVED) {
        	fireAdReceived(task);
        } else {
        	fireAdFailed(task);
        }
	}

	/**
	 * Requests the markup of a tag's ad, with the RID macro in its URL replaced by aGuid.
	 * times[0] gets the request's start and times[1] the response's arrival.
	 *
	 * @return the markup, or null when the server answered other than 200 or 201
	 */
	public static String requestMarkup(String subTag, AdTag tag, String aGuid, int connectTimeout, int readTimeout, long[] times) throws IOException {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			// Post params must be longer than one character to switch to POST, so a one-character
			// string is sent as a GET with no body.
			boolean hasPostParams = (tag.adPostParams.length() > 1);
			String requestUrl = tag.adRequestUrl;
			TorrozaLog.d(subTag, "getAd "+requestUrl ); // adRequestUrl

			HashMap<String,String> params = new HashMap<String,String>();
			params.put("RID", aGuid);
			
			requestUrl = MacroSub.macroSub(requestUrl, params);
			times[0] = ReportManager.getTimestamp();
			
			// This setting is static and applies to every HttpURLConnection in the process, not
			// just this one.
			HttpURLConnection.setFollowRedirects(true);
			conn = (HttpURLConnection) new URL(requestUrl).openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setDoInput(true);
			conn.setRequestProperty("Connection", "close");
			
			if (TorrozaContext.s_UserAgent != null && TorrozaContext.s_UserAgent.length() > 0) {
				conn.setRequestProperty("User-Agent", TorrozaContext.s_UserAgent);
			}
			
			if(hasPostParams) { 
				conn.setRequestMethod("POST");

				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				conn.setDoOutput(true);
				out = conn.getOutputStream();
				out.write(tag.adPostParams.getBytes("UTF-8"));
				TorrozaLog.d(subTag, "postParams: " + tag.adPostParams);
			} else {
				conn.setRequestMethod("GET");
			}
			
			// getResponseCode sends the request and blocks until the status line arrives. A
			// timeout thrown here propagates to getAd with times[1] still unset.
			int statuscode = conn.getResponseCode();
			times[1] = ReportManager.getTimestamp();

			TorrozaLog.d(subTag, "got response " + statuscode);

			if (statuscode != HttpURLConnection.HTTP_OK && statuscode != HttpURLConnection.HTTP_CREATED) {
				return null;
			}
			in = conn.getInputStream();
        	StringBuilder strBuilder = new StringBuilder();
			String line;
        	BufferedReader lineReader = new BufferedReader(new InputStreamReader(in), 4096);
        	    	
        	// A read error keeps whatever was read so far and still returns it.
        	try {
				while ((line = lineReader.readLine()) != null) {
				    // Each line gets the platform line separator appended, so the body always ends
				    // with one, and any original CRLF endings are normalised.
				    strBuilder.append(line).append(System.getProperty("line.separator"));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
        	return strBuilder.toString();
		} finally {
			// Each close is wrapped on its own so that one failure neither skips the others nor
			// replaces the method's result or exception.
			try { if (in != null) in.close(); } catch (Exception ex) {}
			try { if (out != null) out.close(); } catch (Exception ex) {}
			try { if (conn != null) conn.disconnect(); } catch (Exception ex) {}
		}
	}

	@Override
	public void display(Task task) {
		TorrozaLog.i("TorrozaInterstialProvider.display()");
		if (task.provider != null) {
			task.provider.display(task);
			task.displayed = true;
		} else {
			TorrozaLog.i("task.provider is null, can't display");
		}
	}
	
	@Override
	public void cancel() {
	}

	@Override
	public String getProviderId() {
		return InterstitialProvider.TORROZA_PROVIDER_ID;
	}

	/**
	 * Checks run in a fixed order. A match with the tag's own regex rejects the content first. A
	 * VAST document then wins over HTML, and HTML without any link, script or embed marker fails.
	 */
	protected int handleContent(String content, Task task) {

		TorrozaLog.i(TAG, "entering handleContent for branching");
		
		final String VAST_DOC_REGEX = "<VAST(.*?)</VAST>";
		final String HREF_OR_SCRIPT_REGEX = "(?i)<((a|ref)\\s+href|iframe|script|embed|object|link|img|http://)";
		// The two shared patterns are compiled once, on first use, and reused by every later call.
		if (s_VastPattern == null) {
			// DOTALL lets the lazy match span line breaks, so a VAST document split over many
			// lines still matches from <VAST to the first </VAST>.
			s_VastPattern = Pattern.compile(VAST_DOC_REGEX, Pattern.DOTALL);
		}
		if (s_AdPattern == null) {
			s_AdPattern = Pattern.compile(HREF_OR_SCRIPT_REGEX);
		}
		
		String adValidateRegex = task.adTag.adValidateRegex;
		if (adValidateRegex != null && adValidateRegex.length() > 0) {
			// The tag's pattern is compiled on each call, and an invalid pattern throws to the
			// caller.
			Pattern p = Pattern.compile(adValidateRegex);
			Matcher m = p.matcher(content);
			if (m.find()) {
				return Task.AD_FAILED;
			}
		}
		
		TorrozaLog.i(TAG, "networkId " + task.adTag.networkId);
		
		// First check if this is a VAST ad
		Matcher m = s_VastPattern.matcher(content);
		
		if (m.find()) {
			TorrozaLog.i(TAG, "VAST branching");
			provider = new com.torroza.android.v2.provider.VastBranchingProvider();
			// prepare's result is returned as is. The provider is stored on the task whatever that
			// result is, and the provider field is replaced on each call.
			int result = provider.prepare(task, content);
			task.provider = provider;	
			return result;
		} else {
		
			// See if it's a script or HTML ad: if not, there's nothing here to branch on.
			m = s_AdPattern.matcher(content);
			if (m.find()) {
	
				TorrozaLog.i(TAG, "HTML/script branching");
				// It's either MRAID or ORMMA
				if (Ad.isMraid(content)) {
					TorrozaLog.i(TAG, "Mraid branching");
					provider = new MraidBranchingProvider();
				} else {
					TorrozaLog.i(TAG, "Ormma branching");
					provider = new OrmmaBranchingProvider();
				}

				int result = provider.prepare(task, content);
				task.provider = provider;	
	    			return result; 
	    			
			} else {
				task.status = Task.AD_FAILED;
				TorrozaLog.i(TAG, "Setting ad status to Task.AD_FAILED");
				TorrozaLog.e(TAG, "No branching provider match for markup: " + content);
				return Task.AD_FAILED;
			} 
		}
	}
	
}
