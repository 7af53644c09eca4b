package com.torroza.android.rules;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;

import com.torroza.android.TorrozaAdManager;
import com.torroza.android.internal.GooglePlayServiceManager;
import com.torroza.android.internal.HttpUtils;
import com.torroza.android.internal.TorrozaAdFetcher;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.internal.TRUSTeManager;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.MacroSub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

/**
 * The RuleMgr class handles fetching, reading and parsing the delivery rules
 * from the ad server. The rules are fetched, stored locally and used to select
 * the ad to be shown to the user for each request. Rules are re-fetched from
 * time to time as indicated by the server. If for some reason the fetch attempt
 * fails, then the rules that have been previously fetched and stored locally
 * are used. If there is none, then no ad is shown.
 * <p>
 * Since this class keeps saved state across sessions, it <b>must</b> be
 * initialized by calling {@link #start(Context)}.
 */

public class RuleMgr {

    /** The Constant TAG. */
    private static final String TAG = "RuleMgr";

    /** The Constant FETCH_MAX_ATTEMPTS. */
    private static final int FETCH_MAX_ATTEMPTS = 4;

    /** The Constant FETCH_RETRY_INTERVAL. */
    private static final long FETCH_RETRY_INTERVAL = 10000;

    /** The Constant RETRY_TIME. */
    private static final int RETRY_TIME = 600000;

    /** The Constant PREF_NAME. */
    private static final String PREF_NAME = "com.torroza.AdMaxRule";

    /** The Constant NEXT_FETCH_TIME. */
    private static final String NEXT_FETCH_TIME = "com.torroza.NextFetchTime";

    /** The Constant JSON_RULE. */
    private static final String JSON_RULE = "com.torroza.JsonRule";

    /** The is started. */
    private static boolean isStarted = false;

    /** The is paused. */
    private static boolean isPaused = false;

    /** The context. */
    private static Context context;

    /** The preferences. */
    private static SharedPreferences preferences;

    /** The next fetch time. */
    private static long nextFetchTime;

    /** The json rule. */
    private static String jsonRule;

    /** The rule. */
    private static Rule rule;

    /** The fetch timer. */
    private static Timer fetchTimer;

    /** The should nudge all fetchers. */
    private static boolean shouldNudgeAllFetchers;

    /** The n attempts. */
    private static int nAttempts;

    /** The params builder. */
    private static StringBuilder paramsBuilder;

    /** The truste manager. */
    private static TRUSTeManager trusteManager;

    /** The truste listener. */
    private static TRUSTeManager.Listener trusteListener;

    /**
     * Start. Start the rule manager, load any saved rules and start the
     * timer for fetching new rules.
     *
     * @param context
     *            the context
     */
    public static synchronized void start(Context context) {
        TorrozaLog.d(TAG, "entering start " + isStarted);
        RuleMgr.context = context;

        // Loading and the first timer happen only once per process. Later calls just refresh the
        // context and set isStarted; resume() restarts the timer.
        if (preferences == null) {
            TorrozaLog.d(TAG, "no prefs loaded");

            //-- Read HTTP cookies from our own save area
            CookieSyncManager.createInstance(context);
            HttpUtils.loadCookies();

            //-- Read saved state for next fetch time, and for saved rules
            //
            preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // Defaults when nothing is saved: 0 forces an immediate fetch and "" skips parsing
            // cached rules.
            nextFetchTime = preferences.getLong(NEXT_FETCH_TIME, 0);
            jsonRule = preferences.getString(JSON_RULE, "");

            //-- Are we starting with cached rules?
            if (jsonRule.length() > 0) {
                TorrozaLog.d(TAG, "got JSON string");
                try {
                    Rule rule = Rule.fromJson(jsonRule);

                    TorrozaLog.d(TAG, "parsed JSON");
                    if (rule != null) {
                        //-- Is this valid data for us?
                        if (rule.getDCN().equals(TorrozaAdManager.getDCN())) {
                            TorrozaLog.d(TAG, "rule DCN matches");
                            setRule(rule);
                        } else {
                            TorrozaLog.d(TAG, "rule DCN does not match");
                            // A zero fetch time makes calculateStartDelay return 1 ms, so rules
                            // for the current DCN are fetched at once. The cached rules are not
                            // applied.
                            nextFetchTime = 0; //force immediate fetch
                        }
                    }
                } catch (Exception e) {
                    TorrozaLog.w(TAG, "Rule parse exception: " + e.getMessage() + ":" + e.toString());
                }
            }

            // Computed after cached rules are loaded, so a valid cache gives a 1 s delay instead
            // of 1 ms.
            long delay = calculateStartDelay();

            //-- Reset pause flag and start fetch timer
            isPaused = false;
            startFetchTimer(delay);
        }
        isStarted = true;
    }

    /**
     * Pause any activity and stop the scheduler.
     */
    public static void pause() {
        TorrozaLog.d(TAG, "pause");
        // The flag stops new fetches and later retries of a failed download. Cancelling the timer
        // stops only the scheduled fetch, not a request already in flight.
        isPaused = true;
        stopFetchTimer();
    }

    /**
     * Resume scheduler.
     */
    public static synchronized void resume() {
        TorrozaLog.d(TAG, "resume");
        // Before start() has run, context is unset and the timer must not run.
        if (!isStarted) {
            TorrozaLog.d(TAG, "ignored -- not started yet");
            return;
        }

        //-- Reset pause flag and start fetch timer
        isPaused = false;

        //-- Read saved state on next fetch time
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The fetch time is read from the preference, not the static field, because
        // saveNextFetchTime writes only the preference.
        nextFetchTime = preferences.getLong(NEXT_FETCH_TIME, 0);

        long delay = calculateStartDelay();
        startFetchTimer(delay);
    }

    /**
     * Calculate start delay, based on the on the current and the next scheduled fetch time (usually read from a preference)
     *
     * @return the delay (ms) to the next nextFetchTime
     */
    private static long calculateStartDelay() {
        long curTime = System.currentTimeMillis();
        long delay = nextFetchTime - curTime;

        TorrozaLog.d(TAG, "curTime=" + curTime + ", nextFetchTime=" + nextFetchTime + ", delay=" + delay);
        // An overdue or never-set fetch time gives a negative delay. The fetch fires after 1 ms
        // when no rules are loaded, or after 1 s when cached rules can serve meanwhile.
        if (delay < 0) {
            //-- Need to fetch now -- fire fetchRules() IMMEDIATELY
            delay = (rule == null) ? 1 : 1000;
        }
        return delay;
    }

    /**
     * Start the timer for fetching rules.
     *
     * @param delay  the delay after which the next fetch will occur (msec)
     */
    private static synchronized void startFetchTimer(long delay) {
        //-- Cancel previous timer
        stopFetchTimer();

        TorrozaLog.d(TAG, "startFetchTimer, delay=" + delay);
        // Each Timer is a one-shot. The previous one is cancelled first so that only one fetch is
        // ever pending.
        fetchTimer = new Timer();
        fetchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread, so the network work starts off the caller's
                // thread.
                fetchRules();
            }
        }, delay);
    }

    /**
     * Stop the timer for fetching rules.
     */
    private static synchronized void stopFetchTimer() {
        TorrozaLog.d(TAG, "stopFetchTimer");
        if (fetchTimer != null) {
            fetchTimer.cancel();
            // Clearing the field makes a second stop do nothing.
            fetchTimer = null;
        }
    }

    /**
     * Gets the rule request servlet.
     *
     * @return  the servlet for rule requests
     */
    private static String getRuleRequestServlet() {
        return TorrozaAdManager.getMediationURL() + "/adRules";
    }

    /**
     * Fetch the rules from the server, then parse the JSON data into memory and save them in local cache.
     * If there are no rules in memory yet, set the flag that will cause all ad fetchers to get nudged
     * and attempt to pre-load their ads once the rules have been downloaded.
     */
    private static void fetchRules() {
        TorrozaLog.d(TAG, "fetchRules");
        if (isPaused) {
            TorrozaLog.d(TAG, "paused, exiting");
            return;
        }

        // Captured when the fetch begins. Fetchers are nudged only when the first rules arrive,
        // not when existing rules are refreshed.
        shouldNudgeAllFetchers = (rule == null);
        TorrozaLog.d(TAG, "shouldNudgeAllFetchers " + shouldNudgeAllFetchers);
        nAttempts = 0;

        downloadRules();
    }

    /**
     * Do the actual downloading of the rules. Get as all the JSON data from the ad server, unless there is
     * some kind of error.
     */
    private static synchronized void downloadRules() {
        TorrozaLog.d(TAG, "downloadRules");

        // A new builder is made for each download. The listener appends the TPID to this static
        // field, so it must belong to the current download.
        paramsBuilder = HttpUtils.getTorrozaRequestParams();

        paramsBuilder.append("&msv=").append(MacroSub.getMsvVersion());

        String lang = Locale.getDefault().getLanguage();
        TorrozaLog.d(TAG, "adding param for lang " + lang);
        paramsBuilder.append("&lang=").append(lang);

        if (TorrozaAdManager.isFacebookIdPermitted()) {
            String id = BidderPrivate.getFacebookAttributionId(context);
            if (!TextUtils.isEmpty(id)) {
                TorrozaLog.d(TAG, "adding param for Facebook ID " + id);
                // "%3D" is a URL-encoded '=', so the xpvt value sent is "fbid=" followed by the
                // id.
                paramsBuilder.append("&xpvt=fbid%3D").append(id);
            }
        }
        paramsBuilder.append("&mraid=2");

        String adId = GooglePlayServiceManager.getId(context);
        if (!TextUtils.isEmpty(adId)) {
            boolean isLimitAdTrackingEnabled = GooglePlayServiceManager.isLimitAdTrackingEnabled(context);
            paramsBuilder.append("&d(id24)=").append(adId);
            // The flag is inverted: "0" when limit-ad-tracking is on, "1" when tracking is
            // allowed.
            paramsBuilder.append("&ifatrk=").append(isLimitAdTrackingEnabled ? "0" : "1");
        }

        // Fetch TPID
        trusteManager = TRUSTeManager.getInstance(context);
        // One listener is created and reused. It removes itself in both callbacks, so each
        // getTRUSTeTPID call triggers a single HTTP request. The request is sent whether or not a
        // TPID arrives.
        if (trusteListener == null) {
            trusteListener = new TRUSTeManager.Listener() {
                public void onReceiveTPID(final String tpid) {
                    TorrozaLog.d(TAG, "onReceiveTPID " + tpid);
                    if (!TextUtils.isEmpty(tpid)) {
                        TorrozaLog.v("TPID: " + tpid);
                        paramsBuilder.append("&d(tpid)=").append(tpid);
                    }

                    trusteManager.removeListener(trusteListener);
                    new Thread(new Runnable() {
                        public void run() {
                            // The params string is fixed here. Retries reuse the same string, so
                            // they do not rebuild params or ask for a TPID again.
                            doHttpConnection(paramsBuilder.toString());
                        }
                    }, "RuleMgrHTTPConn").start();
                }

                public void onFailedToReceiveTPID() {
                    TorrozaLog.d(TAG, "onFailedToReceiveTPID");
                    trusteManager.removeListener(trusteListener);
                    new Thread(new Runnable() {
                        public void run() {
                            doHttpConnection(paramsBuilder.toString());
                        }
                    }, "RuleMgrHTTPConn").start();
                }
            };
        }
        // The listener is registered before the TPID request so the result has a listener to
        // reach.
        trusteManager.addListener(trusteListener);
        trusteManager.getTRUSTeTPID();
    }

    /**
     * Do http connection.
     *
     * @param params  the params to be used for the http request
     */
    private static void doHttpConnection(final String params) {
        TorrozaLog.d(TAG, "doHttpConnection " + (nAttempts + 1));
        TorrozaLog.d(TAG, "params: " + params);

        boolean isSuccess = false;
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            URL url = new URL(getRuleRequestServlet());
            // This is a static HttpURLConnection setting and affects every connection in the
            // process.
            HttpURLConnection.setFollowRedirects(true);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            conn.setRequestMethod("POST");

            //-- Return the UserAgent header when it's available
            if (TorrozaContext.s_UserAgent != null && TorrozaContext.s_UserAgent.length() > 0) {
                conn.setRequestProperty("User-Agent", TorrozaContext.s_UserAgent);
            }

            //-- Get cookies from session if available
            HttpUtils.setCookies(conn);

            //-- Write URL parameters out to the server (UTF-8 encoded)
            out = conn.getOutputStream();
            // The body is the form-encoded params in UTF-8, matching the charset in Content-Type.
            // Writing it sends the request.
            out.write(params.getBytes("UTF-8"));

            //-- Read cookies from session
            HttpUtils.saveCookies(conn, TAG);

            //-- Read data from server
            int response = conn.getResponseCode();
            // Only 200 and 201 are accepted; any other status goes down the retry path.
            if (response == HttpURLConnection.HTTP_OK ||
                response == HttpURLConnection.HTTP_CREATED) {

                TorrozaLog.d(TAG, "request succeeded, response code " + response);

                //-- The response may be gzip-compressed
                String contentEncoding = conn.getContentEncoding();
                // The body is unzipped only when the server says it is gzip, since the request
                // only offers gzip.
                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    in = new GZIPInputStream(conn.getInputStream());
                } else {
                    in = conn.getInputStream();
                }
                byte[] dataBuffer = new byte[1500];
                int bytesRead;
                ByteArrayOutputStream body = new ByteArrayOutputStream();

                while ((bytesRead = in.read(dataBuffer)) != -1) {
                    body.write(dataBuffer, 0, bytesRead);
                }
                // Decoded once, so a character split across two reads stays whole.
                final String jsonStr = body.toString("UTF-8");

                //-- Is there valid data from the server?
                if (jsonStr.length() > 200) {

                    TorrozaLog.d(TAG, "got rules (" + jsonStr.length() + " chars)");
                    logRules(jsonStr);
                    Rule rule = Rule.fromJson(jsonStr);
                    // Only a rule that parsed to non-null replaces the current one and is cached.
                    // A parse exception reaches the catch and counts as a failure.
                    if (rule != null) {
                        TorrozaLog.d(TAG, "parse rules succeeded");

                        //-- Make this the current set of rules
                        setRule(rule);

                        //-- Save it for next time (in case the network goes down)
                        SharedPreferences.Editor editor = preferences.edit();
                        // start() reads this cache on the next launch if the network is down.
                        editor.putString(JSON_RULE, jsonStr);
                        editor.commit();
                        isSuccess = true;
                    } else {
                        TorrozaLog.w(TAG, "parse rules failed");
                    }
                } else {
                    TorrozaLog.w(TAG, "request failed -- data length too short");
                }
            } else {
                TorrozaLog.w(TAG, "request failed, response code " + response);
            }
        } catch (Exception e) {
            TorrozaLog.w(TAG, "request failed, " + e.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) { }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) { }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) { }
            }
        }

        // The outcome is handled after streams and connection are closed. Close errors are ignored
        // so they cannot change it.
        if (isSuccess) {
            handleSuccessfulDownload();
        } else {
            handleFailedDownload(params);
        }
    }

    /**
     * Sets the next fetch time and reset the timer for the next download of rules.
     * <p>
     * If there were no rules in memory when this fetch started, all ad fetchers get nudged.
     * <p>
     */
    private static synchronized void handleSuccessfulDownload() {
        TorrozaLog.d(TAG, "handleSuccessfulDownload");

        int delay = saveNextFetchTime(true); // true == SUCCESS

        //-- Request the normal fetchers to retrieve ads
        if (shouldNudgeAllFetchers) {
            TorrozaLog.d(TAG, "nudging all fetchers");
            TorrozaAdFetcher.nudgeAllFetchers();
        }

        //-- Restart the timer for the next fetch
        startFetchTimer(delay);
    }

    /**
     * Handle failed download: if not too many tries yet, request another try. Otherwise, set the next fetch time to a
     * longer delay to try again. There is no need to nudge the fetchers since
     * there is no change in the rules.
     *
     * @param params  the params to be used for the http request
     */
    private static void handleFailedDownload(final String params) {
        TorrozaLog.d(TAG, "handleFailedDownload");

        if (isPaused) {
            TorrozaLog.d(TAG, "is paused, previous attempt failed, bailing");
            return;
        }

        nAttempts++;
        TorrozaLog.d(TAG, "number of failed attempts " + nAttempts);
        // nAttempts is reset to 0 in fetchRules. With FETCH_MAX_ATTEMPTS 4, that is the first try
        // plus three retries 10 s apart, then the next try waits for the saved fetch time.
        if (nAttempts == FETCH_MAX_ATTEMPTS) {
            TorrozaLog.d(TAG, "giving up");

            //-- Do nothing as far as fetching ads is concerned
            //-- Try to fetch another set of rules sometime later
            int delay = saveNextFetchTime(false); // false == FAILURE
            startFetchTimer(delay);
        } else {
            TorrozaLog.d(TAG, "retrying...");
            try {
                // The request and this sleep hold no RuleMgr lock, so start, resume and setRule
                // don't wait behind them.
                Thread.sleep(FETCH_RETRY_INTERVAL);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // pause() can run during the sleep, so the flag is checked again. The retry then runs
            // on a new thread.
            if (isPaused) {
                TorrozaLog.d(TAG, "is paused, previous attempt failed, bailing");
                return;
            }
            //-- Perform the request again on a separate thread after a short delay
            new Thread(new Runnable() {
                public void run() {
                    doHttpConnection(params);
                }
            }, "retry-" + nAttempts).start();
        }
    }

    /**
     * Save next fetch time. This is computed based on the time-to-live in the server JSON field.
     *
     * @param isSuccess  whether the fetch of the rules succeeded or not
     * @return the delay till next update
     */
    @SuppressLint("SimpleDateFormat")
    private static synchronized int saveNextFetchTime(boolean isSuccess) {
        // Save it so that we can start off the timer at the next runtime
        SharedPreferences.Editor editor = preferences.edit();

        long curTime = System.currentTimeMillis();
        int delay ;

        // On success the rule's TTL sets the delay; setRule has just run, so rule is non-null. On
        // failure the delay is capped at RETRY_TIME (10 min).
        if (isSuccess) {
            delay  = rule.getTimeToLive();
        } else {
            if (rule != null) {
                delay = Math.min(rule.getTimeToLive(), RETRY_TIME);
            } else {
                delay = RETRY_TIME;
            }
        }

        // Only the saved preference changes; this local hides the static nextFetchTime, so
        // resume() re-reads the preference to pick up the new value.
        long nextFetchTime = curTime + delay;

        editor.putLong(NEXT_FETCH_TIME, nextFetchTime);
        editor.commit();

        // "hh" is a 12-hour clock; the formatted time is for the log only.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");

        TorrozaLog.d(TAG, "saved new nextFetchTime " + nextFetchTime + " = " + curTime + " + " + delay + " ("
                        + sdf.format(new Date(nextFetchTime)) + ")");
        return delay;
    }

    /**
     * Log rules. Each log entry is limited in size, so long JSON rules must be broken into
     * chunks to log properly. Just log it in small chunks...
     *
     * @param rules  JSON string with the rules received
     */
    private static void logRules(String rules) {
        final int chunkSize = 4000;
        final int nChars = rules.length();

        if (nChars > chunkSize) {
            final int nFullChunks = nChars / chunkSize;
            final int remainder = nChars % chunkSize;
            final int nChunks = (remainder == 0) ? nFullChunks : nFullChunks + 1;
            int i;

            for (i = 0; i < nFullChunks; i++) {
                TorrozaLog.v(TAG, "rules (" + (i + 1) + "/" + nChunks + "): " + rules.substring(i * chunkSize, (i + 1) * chunkSize));
            }
            if (remainder > 0) {
                // After the loop, i equals nFullChunks, so this logs the tail from there to the
                // end.
                TorrozaLog.v(TAG, "rules (" + nChunks + "/" + nChunks + "): " + rules.substring(i * chunkSize));
            }
        } else {
            TorrozaLog.v(TAG, "rules: " + rules);
        }
    }

    /**
     * Batch size.
     *
     * @return  the batch size value to use
     */
    public static int batchSize() {
        return (rule != null) ? rule.reportBatchSize : 10;
    }

    /**
     * Report frequency.
     *
     * @return the time between report executions (msec)
     */
    public static int reportFrequency() {
        return (rule != null) ? rule.reportFrequency : 180000; // Default 3 minutes
    }

    /**
     * Gets the position.
     *
     * @param position  the position
     * @return the position found by name
     */
    public static AdMaxPosition getPosition(String position) {
        TorrozaLog.d(TAG, "getPosition " + position);
        if (rule == null) {
            TorrozaLog.d(TAG, "no rules found!");
            return null;
        }

        // The first position with a matching name wins. A match with no ad tags returns null, the
        // same as a missing name.
        for (AdMaxPosition pos : rule.positions) {
            if (pos.name.equals(position)) {
                if (pos.adTags.length > 0) {
                    if (TorrozaLog.VERBOSE_LOG)
                        pos.logJsonString();
                    return pos;
                }

                TorrozaLog.i(TAG, "position " + position + " has no tags");
                return null;
            }
        }

        TorrozaLog.i(TAG, "position " + position + " not found in rules");
        return null;
    }

    /**
     * Sets the rule, thread-safe.
     *
     * @param rule
     *            the new rule
     */
    static synchronized void setRule(Rule rule) {
        boolean first = (RuleMgr.rule == null);
        RuleMgr.rule = rule;
        //-- Reports were scheduled before any rules: the first flush follows theirs
        if (first && !isPaused) {
            ReportManager.resume();
        }
    }

    /**
     * Gets the time to live.
     *
     * @return the time to live
     */
    public static int getTimeToLive() {
        return (rule != null) ? rule.getTimeToLive() : 1000;
    }

    /**
     * Gets the max session depth.
     *
     * @return the max session depth
     */
    public static int getMaxSessionDepth() {
        return (rule != null) ? rule.getMaxSessionDepth() : 10;
    }

    /**
     * Gets the all positions.
     *
     * @return all the positions or an empty array if no positions are available
     */
    public static AdMaxPosition[] getAllPositions() {
        if (rule != null) {
            // Callers get the rule's own array, not a copy.
            return rule.positions;
        }
        return new AdMaxPosition[0];
    }

    /**
     * Fills task list for this position
     *
     * @param pos, the position
     * @return the list of tasks available for a position.
     */
    public static List<Task> getTaskListByPosition(String pos) {
        AdMaxPosition position = getPosition(pos);
        // The result is null or a list with one task per ad tag, never empty.
        if (position == null)
            return null;

        AdTag[] adTags = position.adTags;
        ArrayList<Task> tasks = new ArrayList<Task>();
        Task task;

        for (int i = 0; i < adTags.length; i++) {
            AdTag adTag = adTags[i];
            task = new Task();
            task.adTag = adTag;
            task.positionName = pos;
            tasks.add(task);
        }

        return tasks;
    }
}
