/*
 * Fetches one interstitial ad for a position by trying ad-network tasks in order until one
 * delivers. getAd polls the rules for the position's task list on a short-lived thread, then
 * starts a FetchThread. That thread takes each task, runs its provider on its own thread, arms a
 * 7500 ms timeout and waits. Providers and the timer post messages to FetcherHandler, whose
 * methods accept only results for _currentTask and then either finish the fetch (report, notify
 * the listener, empty the list) or wake the FetchThread to try the next task. display shows the
 * current task once it is received and not yet displayed.
 */
package com.torroza.android.v2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torroza.android.internal.TorrozaAdFetcher;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.internal.SessionDepthManager;
import com.torroza.android.reports2.AdService2;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.rules.AdMaxPosition;
import com.torroza.android.rules.RuleMgr;
import com.torroza.android.v2.provider.interstitial.InterstitialProvider;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InterstitialFetcher extends BaseFetcher {

	public static final String TAG = "IntFetcher";

	/**
	 * Rules are read at most five times with 2000 ms sleeps between reads, so an absent list is
	 * given up after about 8000 ms of waiting.
	 */
	public static final int MAX_GET_RULES_ATTEMPTS = 5;
	public static final int GET_RULES_ATTEMPT_INTERVAL = 2000;

	private final Context _context;
	private final String _position;

	private AdUpdateListener _adUpdateListener;
	private final Handler _handler;

	/**
	 * At most one timer is armed, since startTimeoutTimer cancels the previous one first.
	 */
	private Timer _timeoutTimer;
	private Object _timeoutLock = new Object();

	private final InterstitialProvider.Factory _interstitialProviderFactory;

	private FetchThread _fetchThread;
	private Object _lock = new Object();

	private AdService2 _service;
	/**
	 * The task whose provider is running; handlers compare incoming tasks to it by identity, so
	 * clearing it makes late results of the old task ignored. It is volatile because FetchThread
	 * writes it and the handler's thread reads it.
	 */
	private volatile Task _currentTask;

	/**
	 * Untried tasks in order; null or empty means no fetch is in progress, which both getAd and
	 * the FetchThread loop test.
	 */
	List<Task> _taskList;

	public InterstitialFetcher(Context context, String position) {
		_context = context;
		_position = position;
		_interstitialProviderFactory = InterstitialProvider.Factory
				.getInstance();
		// Built without a Looper argument, the handler binds to the constructing thread's looper,
		// so every handle* method runs on that thread.
		_handler = new FetcherHandler();
	}

	public void setAdUpdateListener(AdUpdateListener listener) {
		_adUpdateListener = listener;
	}

	public void display(Activity context) {
		TorrozaLog.i(TAG, "calling InterstitialFetcher.display");
		// Only a task that is received and not yet displayed is shown; the activity is stored on
		// the task before the provider is handed the task.
		if (_currentTask == null || _currentTask.isReceived) {
			if (_currentTask == null || _currentTask.displayed) {
				if (_currentTask == null) {
					TorrozaLog.i(TAG, "current ad null");
				} else {
					TorrozaLog.i(TAG, "current ad already displayed");
				}
			} else {
				_currentTask.appActivity = context;
				_currentTask.interstitialProvider.display(_currentTask);
				SessionDepthManager.incrementSessionDepth();

				if (_adUpdateListener != null) {
					_adUpdateListener.onDisplayScreen();
				}
			}

		} else {
			TorrozaLog.i(TAG, "ignored: current ad isn't received yet");
		}
	}

	public void getAd() {
		TorrozaLog.i(TAG, "calling InterstitialFetcher.getAd");
		// A non-empty list means a FetchThread is still working through tasks, so a second request
		// is dropped.
		if (!isTaskListEmpty()) {
			TorrozaLog.i(TAG, "fetch in progress, return");
			return;
		}
		// A task left from an earlier fetch has the provider for its network, obtained from the
		// factory, cancelled before state is reset.
		if (_currentTask != null) {
			_interstitialProviderFactory
					.getInterstitialProvider(_currentTask.adTag.networkId,
							_context, _currentTask.adTag.useSDK).cancel();
		}

		if (AdMaxPosition.isOffline(_context)) {
			TorrozaLog.i(TAG, "device offline, skip interstitial fetch");
			return;
		}

		// Clearing these makes any stale result from the previous fetch fail the identity check in
		// the handlers.
		_taskList = null;
		_currentTask = null;

		// start a thread to wait and get taskList
		(new Thread() {
			@Override
			public void run() {
				// Polls because the rules may not be loaded yet; breaks on the fifth read without
				// sleeping again.
				int nAttempts = 0;
				do {
					_taskList = RuleMgr.getTaskListByPosition(_position);
					nAttempts++;
					if (!isTaskListEmpty()
							|| nAttempts >= MAX_GET_RULES_ATTEMPTS) {
						break;
					} else {
						try {
							sleep(GET_RULES_ATTEMPT_INTERVAL);
						} catch (InterruptedException e) {
						}
					}
				} while (true);

				// The report service is fetched before the FetchThread starts, since the thread
				// stamps it onto every task.
				if (!isTaskListEmpty()) {
					_service = ReportManager.getService(_position);

					synchronized (_lock) {
						try {
							_fetchThread = new FetchThread();
							TorrozaLog.i(TAG, "about to start _fetchThread");
							_fetchThread.start();
						} catch (Exception e) {
							TorrozaLog.e(_position, "Error starting thread", e);
						}
					}

				} else {
					TorrozaLog.w(TAG, "failed to find rules for position "
							+ _position);
					// A null task tells the listener that no rules were found, not that a network
					// failed.
					_adUpdateListener.onFailedToReceiveAd(null);
				}
			}
		}).start();
	}

	private synchronized boolean isTaskListEmpty() {
		return (_taskList == null || _taskList.size() == 0);
	}

	private void startTimeoutTimer(InterstitialProvider interstitialProvider) {

		// Cancelling first also removes any timeout message already queued from the previous task.
		cancelTimeout();

		TorrozaLog.i(TAG, "startTimeoutTimer");

		synchronized (_timeoutLock) {
			try {
				_timeoutTimer = new Timer();
				_timeoutTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						// The message carries no task, so handleTimeout acts on _currentTask.
						Message msg = new Message();
						msg.what = MESSAGE_TIMEOUT;

						_handler.sendMessage(msg);
					}

				}, DEFAULT_TIMEOUT);
			} catch (Exception e) {
				TorrozaLog.e(_position, "Error schedulting timer", e);
			}
		}
	}

	private void cancelTimeout() {
		TorrozaLog.i(TAG, "cancelTimeout");
		// A timeout already posted no longer counts either.
		_handler.removeMessages(MESSAGE_TIMEOUT);

		if (_timeoutTimer != null) {
			synchronized (_timeoutLock) {
				try {
					_timeoutTimer.cancel();
					_timeoutTimer = null;
				} catch (Exception e) {
					TorrozaLog.e(_position, "Error schedulting timer", e);
				}
			}

		}
	}

	private void handleReceive(Task task) {
		TorrozaLog.i(TAG, "handleReceive " + task.adTag.name);

		// Results from a provider whose task was already replaced or cleared are dropped.
		if (_currentTask == null || task != _currentTask) {
			TorrozaLog.i(TAG, "ignored, currentTask is "
					+ (_currentTask == null ? "null" : _currentTask.adTag.name));
			return;
		}

		// The timeout is cancelled first so it cannot also count this task; stopping the fetch
		// thread empties the list so its loop ends once woken.
		cancelTimeout();

		// stop adFetch thread
		stopFetchThread();

		// Marking received is what lets display show this task. Response time example: now 5400
		// minus timestamp 3000 gives 2400.
		task.isReceived = true;
		task.setResponseTime(System.currentTimeMillis() - task.timestamp);

		ReportManager.addAdNetRequest(_service, task, Task.AD_RECEIVED);

		ReportManager.requestCompleted(_service);

		_adUpdateListener.onReceivedAd(task);
	}

	private void handleFail(Task task) {
		TorrozaLog.i(TAG, "handleFail:" + task.adTag.name + ":"
				+ task.timestamp % 10000);

		if (_currentTask == null || task != _currentTask) {
			TorrozaLog.i(TAG, "ignored, currentTask is "
					+ (_currentTask == null ? "null" : _currentTask.adTag.name));
			return;
		}

		cancelTimeout();

		task.setResponseTime(System.currentTimeMillis() - task.timestamp);
		// A failure is reported with the status the provider left on the task.
		ReportManager.addAdNetRequest(_service, task, task.status);

		// No tasks left means this was the last network, so the whole fetch fails.
		if (isTaskListEmpty()) {
			TorrozaLog.i(TAG, "taskList is null/empty");
			_adUpdateListener.onFailedToReceiveAd(task);

			ReportManager.requestCompleted(_service);

			_currentTask = null;
			stopFetchThread();
		} else {
			TorrozaLog.i(TAG, "taskList size " + _taskList.size()
					+ ", trying next task");
			// Late results of this task fail the identity check from now on.
			_currentTask = null;
			// Notifying under the FetchThread's own monitor wakes its wait(); the loop then
			// removes the next task.
			synchronized (_fetchThread) {
				_fetchThread.notify();
			}
		}
	}

	private void handleClick(Task task) {
		TorrozaLog.w("warning: handleClick does nothing");
		return;
	}

	private void handleTimeout(Task task) {
		if (task != null) {
			TorrozaLog.i(TAG, "handleTimeout:" + task.adTag.name + ":"
					+ task.timestamp % 10000);
		} else {
			TorrozaLog.i(TAG, "handleTimeout: null task");
		}

		// Timeout messages carry a null task, so the timed-out task is _currentTask; when it is
		// null no task is awaiting a result.
		if (_currentTask == null) {
			TorrozaLog.w(TAG, "current task should not be null!");
			return;
		}
		cancelTimeout();

		// The running provider is cancelled, and the recorded response time is the fixed 7500 ms
		// limit rather than a measured one.
		_currentTask.interstitialProvider.cancel();

		_currentTask.setResponseTime(InterstitialFetcher.DEFAULT_TIMEOUT);
		ReportManager
				.addAdNetRequest(_service, _currentTask, Task.AD_TIMEOUT);

		if (isTaskListEmpty()) {
			TorrozaLog.i(TAG, "taskList is null/empty");
			_adUpdateListener.onFailedToReceiveAd(_currentTask);

			ReportManager.requestCompleted(_service);

			_currentTask = null;

			stopFetchThread();
		} else {
			TorrozaLog.i(TAG, "taskList size " + _taskList.size()
					+ ", trying next task");
			_currentTask = null;
			synchronized (_fetchThread) {
				_fetchThread.notify();
			}
		}
	}

	private void handleDismiss(Task task) {
		_adUpdateListener.onDismissScreen();

		// Once the interstitial is dismissed, the other fetchers are nudged.
		TorrozaAdFetcher.nudgeAllFetchers();
	}

	private void stopFetchThread() {
		// Clearing the list before notifying makes the woken FetchThread's loop condition false,
		// so it exits.
		_taskList = null;
		synchronized (_fetchThread) {
			_fetchThread.notify();
		}
	}

	class FetcherHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// MESSAGE_DISPLAY has no case here and only reaches the base handler.
			switch (msg.what) {
			case MESSAGE_RECEIVE:
				handleReceive((Task) msg.obj);
				break;

			case MESSAGE_FAIL:
				handleFail((Task) msg.obj);
				break;

			case MESSAGE_TIMEOUT:
				handleTimeout((Task) msg.obj);
				break;

			case MESSAGE_CLICK:
				handleClick((Task) msg.obj);
				break;

			case MESSAGE_DISMISS:
				handleDismiss((Task) msg.obj);
				break;

			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Runs the tasks one at a time, blocking on its own monitor until a handler method notifies
	 * it.
	 */
	private class FetchThread extends Thread {
		private FetchThread() {
			setName("FetchThread");
		}

		@Override
		public void run() {

			TorrozaLog.i(TAG, "starting fetch thread");

			int i = 0;
			while (!isTaskListEmpty()) {
				TorrozaLog.i(TAG, "entering while loop " + (i++));
				try {
					// Each task is removed before use, so the list holds only untried tasks; the
					// handler set here is how its provider reports back.
					_currentTask = _taskList.remove(0);
					_currentTask.adService = _service;
					_currentTask.timestamp = ReportManager.getTimestamp();
					_currentTask.handler = _handler;
					_currentTask.positionName = _position;

					// A task without an adTag is skipped, and no provider or timer is started for
					// it. When it is the last one, the fetch fails.
					if (_currentTask.adTag == null) {
						TorrozaLog
								.w("task adTag is null, moving to next task");
						// A skipped task that was the last one ends the fetch as a failure.
						if (isTaskListEmpty()) {
							_adUpdateListener.onFailedToReceiveAd(_currentTask);
							ReportManager.requestCompleted(_service);
							_currentTask = null;
						}
						continue;
					}

					TorrozaLog.i(TAG, "currentTask "
							+ _currentTask.adTag.name
							+ " "
							+ _currentTask.timestamp % 10000);

					// create the appropriate behavioral module
					final InterstitialProvider interstitialProvider = _interstitialProviderFactory
							.getInterstitialProvider(_currentTask.adTag.networkId,
									_context, _currentTask.adTag.useSDK );

					// if behavior creation fails move to the next network if
					// there is one
					if (interstitialProvider == null) {
						// With tasks left, the loop moves straight on without waiting; with none
						// left, the fetch fails.
						if (isTaskListEmpty()) {
							TorrozaLog.i(TAG, "taskList is null/empty");
							_adUpdateListener
									.onFailedToReceiveAd(_currentTask);

							_currentTask = null;

							stopFetchThread();
						}
					} else {
						TorrozaLog.i(TAG, "interstitialProvider is class "
								+ interstitialProvider.getClass()
										.getSimpleName());

						_currentTask.interstitialProvider = interstitialProvider;

						Thread providerThread = new Thread(new Runnable() {
							@Override
							public void run() {
								// Looper.prepare gives the provider thread a looper so code
								// running on it can create Handlers.
								Looper.prepare();
								interstitialProvider.getAd(_context, _currentTask);
							}
						});
						providerThread.setName("ProviderThread");

						// Starting the timer and the provider while holding this monitor means no
						// notify can arrive before wait() releases it, so a quick result is not
						// lost.
						synchronized (FetchThread.this) {
							startTimeoutTimer(interstitialProvider);

							providerThread.start();

							// pause the thread until we get a
							// ReceiveAd/FailedToReceiveAd
							TorrozaLog.i(TAG, "calling wait...");
							// Woken by handleFail, handleTimeout or stopFetchThread.
							wait();

							TorrozaLog.i(TAG, "waking up; task list is empty: "
									+ isTaskListEmpty());
						}
					}
				} catch (InterruptedException e) {
					// After an interrupt the loop re-checks the list and either tries the next
					// task or ends.
					TorrozaLog.i(TAG, "got InterruptedException");
				}
			}

			TorrozaLog.i(TAG, "ending fetch thread");
		}
	}

}
