/*
 * Uploads stored ad report records to the report servlet in a fixed sequence: startFlush builds a
 * fresh report and its JSON and tags each zone with its impression group. After a 100 ms timer,
 * buildParams assembles the form parameters and waits for a TPID callback. A worker thread then
 * posts them in doHttpConnection, which hands the outcome back through
 * ReportManager.reportFlushFinished. The report, its JSON and the parameter builder are static
 * fields shared across these steps, so a second flush started before the first posts would
 * overwrite them.
 */
package com.torroza.android.reports2;

import android.content.Context;
import android.text.TextUtils;

import com.torroza.android.TorrozaAdManager;
import com.torroza.android.internal.GooglePlayServiceManager;
import com.torroza.android.internal.HttpUtils;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.internal.TRUSTeManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

class ReportSender
{
	final static String TAG = "ReportSender";

	/**
	 * Running totals of requests, displays and clicks across successful uploads; they grow only
	 * when the server answers 200 or 201.
	 */
	static int totalReqs = 0;
	static int totalDisplays = 0;
	static int totalClicks = 0;

	/**
	 * The report and its JSON for the flush in progress; doHttpConnection reads the report's list
	 * sizes after the upload, so they must not be replaced before it finishes.
	 */
	static AdReport2 report; 
	static String reportJson; 

	/**
	 * Parameters for the current upload, rebuilt by buildParams and read again inside the TPID
	 * callbacks, which may run later on another thread.
	 */
	private static StringBuilder paramsBuilder;

	private static TRUSTeManager trusteManager;
	/**
	 * Created once and reused for every flush; it removes itself from the manager after either
	 * callback.
	 */
	private static TRUSTeManager.Listener trusteListener;

	public static void startFlush(final Context context)
	{
		TorrozaLog.d(TAG, "startFlush");

		report = new AdReport2();
		ReportPersistMgr.updateAndReadRecords();

		// With all three lists empty there is nothing to send, so the flush is reported finished
		// without success and no timer or request is started.
		if (report.reqs.size() == 0 && report.displays.size() == 0 && report.clicks.size() == 0) {
			TorrozaLog.d(TAG, "nothing to flush");
			ReportManager.reportFlushFinished(false);		// no flushing was required
			return;
		}

		try {
			TorrozaLog.d(TAG, "generating JSON report");
			reportJson = report.toJson();

			// Must run after toJson, since it rewrites reportJson.
			addImpressionGroupsToReport();

			TorrozaLog.d(TAG, "flushing: " + reportJson);
			// When reportJson is null nothing is scheduled and the flushing flag stays unset.
			if (reportJson != null) {
				// A one-shot 100 ms delay moves parameter building off the caller's thread;
				// cancelling inside run lets the timer's background thread end after its single
				// task.
				final Timer timer = new Timer();
				timer.schedule( 
						new TimerTask() {
							@Override
							public void run() {
								timer.cancel();
								ReportSender.buildParams(context);
							}
						},
						100 
				);
				// Set right after scheduling, so the flag is already true before the delayed task
				// runs.
				ReportManager.setFlushing(true);	// flushing was started
			}
		} catch (JSONException e) {
			// On this path no finish callback is made and the flushing flag is not set.
			TorrozaLog.e(TAG,"JSON exception",e);
		}

	}

	private static void addImpressionGroupsToReport()
	{
		// add in the impression groups
		TorrozaLog.d(TAG, "addImpressionGroupsToReport");

		final Hashtable<String, String> impressionsGroups = TorrozaAdManager.getImpressionsGroups();

		if (impressionsGroups == null || impressionsGroups.size() == 0) {
			TorrozaLog.d(TAG, "no impression groups found");
			return;
		}

		TorrozaLog.d(TAG,"adding impression groups...");

		// Each "zone":"<id>" pair whose id has a group gets a grp field appended right after it.
		// For example, "zone":"z1" with z1 mapped to g7 becomes "zone":"z1","grp":"g7". Zones
		// without a group are left as they are.
		String regex = "\"zone\":\"([^\"]+)\"";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(reportJson);
        StringBuffer buf = new StringBuffer(reportJson);
        
        int offset = 0;
        String zone;
        String group;
        String match;
        int start;
        int end;
        
        while (matcher.find(offset)) {
            match = matcher.group(0); 
            zone = matcher.group(1); 
            start = matcher.start();
            end = matcher.end();
            group = impressionsGroups.get(zone);
            if(group != null){
            	buf = buf.replace(start, end, match + ",\"grp\":\"" + group + "\"");
                // The matcher is rebuilt on the edited text so later matches use positions in the
                // lengthened string; searching resumes at the old match end, which is where the
                // inserted grp text begins.
                matcher = pattern.matcher(buf.toString());
            }
            offset = end;
        }
        
        reportJson = buf.toString();
	}

	private static void buildParams(final Context context) {
		paramsBuilder = HttpUtils.getTorrozaRequestParams();
		// The data and version fields follow the shared request parameters.
		paramsBuilder.append("&data=").append(ReportSender.reportJson);
		paramsBuilder.append("&vr=").append(2);

		String googleAdId = GooglePlayServiceManager.getId(context);

		// The advertising id and tracking flag are sent only when an id is available; ifatrk is 1
		// when limit-ad-tracking is off and 0 when it is on.
		if (!TextUtils.isEmpty(googleAdId)) {
			boolean isLimitAdTrackingEnabled = GooglePlayServiceManager.isLimitAdTrackingEnabled(context);
			paramsBuilder.append("&d(id24)=").append(googleAdId);
			paramsBuilder.append("&ifatrk=").append(isLimitAdTrackingEnabled ? "0" : "1");
		}
		
		// Add in TPID if it is available
		trusteManager = TRUSTeManager.getInstance(context);
		if (trusteListener == null) {
			trusteListener = new TRUSTeManager.Listener() {
	 		      @Override
					public void onReceiveTPID(String tpid)
	 		      {
	 		    	  TorrozaLog.d(TAG,"onReceiveTPID "+ tpid);
	 		          if (!TextUtils.isEmpty(tpid)) {
		 		           TorrozaLog.v("TPID: " + tpid);
	 		        	   // A non-empty TPID is appended to the shared builder before the post,
	 		        	   // so it becomes part of the sent body.
	 		        	   paramsBuilder.append("&d(tpid)=").append(tpid);
	 		          }
	 		          // Removed before posting so the next flush can register the same listener
	 		          // afresh.
	 		          trusteManager.removeListener(trusteListener);
	 		          
	 		         // The POST runs on its own thread, so the callback does not block on network
	 		         // I/O.
	 		         new Thread(new Runnable() {
			    		 @Override
						public void run() {
			    			 doHttpConnection(paramsBuilder.toString());
			    		 }
			    	 }, "RuleMgrHTTPConn").start();
	 		            
	 		      }
	 		      
	 		    @Override
				public void onFailedToReceiveTPID()
	 		      {
				  TorrozaLog.d(TAG,"onFailedToReceiveTPID");
	 		          // Without a TPID the parameters are posted unchanged.
	 		          trusteManager.removeListener(trusteListener);
	 		          
	 		    	 new Thread(new Runnable() {
				    		 @Override
							public void run() {
				    			 doHttpConnection(paramsBuilder.toString());
				    		 }
				    	 }, "RuleMgrHTTPConn").start();
	 		         
	 		      }
	 		 };
		}

		// The listener is registered before the lookup starts, so a callback made during
		// getTRUSTeTPID is not missed.
		trusteManager.addListener(trusteListener);
		trusteManager.getTRUSTeTPID();
		
	}
       
    private static void doHttpConnection(String params) {
    	TorrozaLog.d(TAG,"doHttpConnection");
    	TorrozaLog.d(TAG,"params: "+params);
    	String urlStr =  ReportManager.getReportServlet();

        HttpURLConnection conn = null;
        OutputStream out = null;
        boolean reportSucceeded = false;
        
        // Stays -1 when any step before reading the response throws, which the finally block
        // treats as a failure.
        int reportStatus = -1;
        
        try {
            TorrozaLog.d(TAG,"open URL connection");
            URL url = new URL(urlStr);
            // This is a static setting and affects every HttpURLConnection in the process, not
            // just this one.
            HttpURLConnection.setFollowRedirects(true);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            conn.setRequestMethod("POST");
            if (TorrozaContext.s_UserAgent != null && TorrozaContext.s_UserAgent.length() > 0) {
                conn.setRequestProperty("User-Agent", TorrozaContext.s_UserAgent);
            }
            HttpUtils.setCookies(conn);
            out = conn.getOutputStream();
            out.write( params.getBytes("UTF-8"));
            HttpUtils.saveCookies(conn, TAG);
            reportStatus = conn.getResponseCode();
            TorrozaLog.i(TAG, "Report upload status = " + reportStatus);
        } catch (Exception e) {
            TorrozaLog.i(TAG, "Report upload exception: " + e.getMessage() + ":" + e.toString());
        } finally {
            try {
                // Only 200 and 201 count as success; success adds the sent list sizes to the
                // running totals, and in either case the outcome is passed to ReportManager.
                if ( reportStatus == HttpURLConnection.HTTP_OK /*200*/ || 
                	 reportStatus == HttpURLConnection.HTTP_CREATED /*201*/ ) {
                	reportSucceeded = true;

					TorrozaLog.i(TAG,"sent this time: reqs:" + report.reqs.size() + " disp:" + report.displays.size() + " clicks:" + report.clicks.size());
					totalReqs += report.reqs.size();
					totalDisplays += report.displays.size();
					totalClicks += report.clicks.size();
				} else {
					// failed to commit
					TorrozaLog.i(TAG, "submission failed, rollback");
					reportSucceeded =  false;
				}
				ReportManager.reportFlushFinished(reportSucceeded);
            } catch (Exception e) {
                TorrozaLog.e(TAG,"commit block failed",e);
            } finally {
                // Stream and connection are closed in this inner finally, so they are released
                // even if the success bookkeeping throws.
                if (out != null) {
                    try {
                        out.close();
                        TorrozaLog.d(TAG,"close out");
                    } catch (Exception e) {}
                }
                if (conn != null) {
                    try {
                        conn.disconnect();
                        TorrozaLog.d(TAG,"disconnect connection");
                    } catch (Exception e) {}
                }
            }
        }
    }
    	
        
}
