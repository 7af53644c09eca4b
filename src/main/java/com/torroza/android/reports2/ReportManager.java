package com.torroza.android.reports2;

import android.content.Context;
import android.text.TextUtils;

import com.torroza.android.TorrozaAdManager;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.rules.RuleMgr;
import com.torroza.android.v2.TagInfo;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Collects the request, display and click records of each ad request cycle (an AdService2) and
 * has ReportSender upload them every RuleMgr.reportFrequency() ms, or as soon as
 * RuleMgr.batchSize() new records wait. Only one flush runs at a time; the records it sent are
 * removed when it succeeded, else they go with the next one.
 */
public class ReportManager {
	private static final String TAG = "ReportManager";

	/** Read by ReportPersistMgr without this class's lock. */
	static volatile Context s_Context;

	private static Timer s_FlushTimer;
	private static boolean s_Started = false;
	private static boolean s_Flushing = false;
	/** Records added since the last flush started. */
	private static int s_NewRecords = 0;

	/**
	 * Keeps the context for the flushes and starts the flush timer. Later calls only refresh the
	 * context.
	 */
	public static synchronized void start(Context context) {
		TorrozaLog.d(TAG, "start " + s_Started);
		s_Context = context;
		if (!s_Started) {
			s_Started = true;
			scheduleFlush();
		}
	}

	/**
	 * Stops the flush timer. A flush already running ends as usual.
	 */
	public static synchronized void pause() {
		TorrozaLog.d(TAG, "pause");
		if (s_FlushTimer != null) {
			s_FlushTimer.cancel();
			s_FlushTimer = null;
		}
	}

	/**
	 * Restarts the flush timer, once start() has run.
	 */
	public static synchronized void resume() {
		TorrozaLog.d(TAG, "resume");
		if (!s_Started) {
			TorrozaLog.d(TAG, "ignored -- not started yet");
			return;
		}
		pause();
		scheduleFlush();
	}

	/**
	 * One run at a time: each run flushes and then schedules the next with the frequency the
	 * rules give at that moment, unless a pause has stopped its timer meanwhile.
	 */
	private static synchronized void scheduleFlush() {
		if (s_FlushTimer == null) {
			s_FlushTimer = new Timer("ReportFlushTimer", true);
		}
		final Timer timer = s_FlushTimer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				flush();
				synchronized (ReportManager.class) {
					if (s_FlushTimer == timer) {
						scheduleFlush();
					}
				}
			}
		}, RuleMgr.reportFrequency());
	}

	/**
	 * Starts a flush unless one is running. The lock is held while ReportSender reads the records,
	 * so two flushes never share its report.
	 */
	static synchronized void flush() {
		if (s_Flushing || s_Context == null) {
			TorrozaLog.d(TAG, "flush skipped, flushing: " + s_Flushing);
			return;
		}
		s_NewRecords = 0;
		ReportSender.startFlush(s_Context);
	}

	/**
	 * A new request cycle of the position.
	 */
	public static AdService2 getService(String position) {
		return new AdService2(position);
	}

	public static long getTimestamp() {
		return System.currentTimeMillis();
	}

	/**
	 * Records the tag tried with its status. RTB data of the tag goes onto the service.
	 */
	public static void addAdNetRequest(AdService2 service, TagInfo tagInfo, int status) {
		if (service == null || tagInfo == null) {
			return;
		}
		tagInfo.status = status;
		if (!TextUtils.isEmpty(tagInfo.pru) && !TextUtils.isEmpty(tagInfo.buyer)) {
			service.setRTB(tagInfo.pru, tagInfo.buyer);
		}
		service.addAdNetRequest(tagInfo);
	}

	/**
	 * The cycle has tried its last tag: its records count toward an early flush.
	 */
	public static void requestCompleted(AdService2 service) {
		if (service == null) {
			return;
		}
		TorrozaLog.d(TAG, "requestCompleted " + service.position);
		checkBatch();
	}

	public static void addDisplayEvent(AdService2 service, TagInfo tagInfo) {
		if (service == null || tagInfo == null) {
			return;
		}
		AdDisplay display = new AdDisplay(service.position, tagInfo.adTag == null ? null : tagInfo.adTag.tagId,
				service.getAGuid());
		display.setRTB(tagInfo.pru, tagInfo.buyer);
		addDisplayEvent(service, display);
	}

	public static void addDisplayEvent(AdService2 service, AdDisplay display) {
		if (service == null || display == null) {
			return;
		}
		if (display.aGuid == null) {
			display.setAGuid(service.getAGuid());
		}
		record(service, display);
	}

	/**
	 * @return true when the click was recorded
	 */
	public static boolean addClickEvent(AdService2 service, AdClick click) {
		if (service == null || click == null) {
			return false;
		}
		if (click.aGuid == null) {
			click.setAGuid(service.getAGuid());
		}
		return record(service, click);
	}

	public static void addClickEvent(AdService2 service, TagInfo tagInfo) {
		if (service == null || tagInfo == null) {
			return;
		}
		addClickEvent(service, new AdClick(service.position, tagInfo.adTag == null ? null : tagInfo.adTag.tagId,
				service.getAGuid()));
	}

	/**
	 * Hands the record to the store's waiting list and starts a flush once the batch is full.
	 */
	static boolean record(AdService2 service, Object record) {
		ReportPersistMgr.add(service, record);
		synchronized (ReportManager.class) {
			s_NewRecords++;
		}
		checkBatch();
		return true;
	}

	private static synchronized void checkBatch() {
		if (s_NewRecords >= RuleMgr.batchSize() && !s_Flushing) {
			TorrozaLog.d(TAG, s_NewRecords + " records wait, flushing now");
			s_NewRecords = 0;
			// Off the caller's thread: records arrive on the UI and fetch threads.
			new Thread(new Runnable() {
				@Override
				public void run() {
					flush();
				}
			}, "ReportBatchFlush").start();
		}
	}

	static synchronized void setFlushing(boolean flushing) {
		s_Flushing = flushing;
	}

	/**
	 * The flush has ended: the records it sent are removed on success and kept for the next
	 * flush otherwise. A batch that filled up meanwhile goes now.
	 */
	static synchronized void reportFlushFinished(boolean success) {
		TorrozaLog.d(TAG, "reportFlushFinished " + success);
		ReportPersistMgr.flushFinished(success);
		s_Flushing = false;
		checkBatch();
	}

	static String getReportServlet() {
		return TorrozaAdManager.getMediationURL() + "/adReports";
	}
}
