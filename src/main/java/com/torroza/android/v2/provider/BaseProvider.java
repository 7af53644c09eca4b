package com.torroza.android.v2.provider;

import android.os.Handler;

import com.torroza.android.v2.BaseFetcher;
import com.torroza.android.v2.Task;

/**
 * Base of the interstitial providers. Results go to the fetcher as messages on the task's
 * handler; a null task or handler sends nothing.
 */
public abstract class BaseProvider {

	/**
	 * Set by a provider once the network's SDK has been found.
	 */
	protected boolean isSdkInitialized;

	protected void fireAdReceived(Task task) {
		fire(BaseFetcher.MESSAGE_RECEIVE, task);
	}

	/**
	 * The fetcher reports the task's status: a provider that set none has simply failed.
	 */
	protected void fireAdFailed(Task task) {
		if (task != null && task.status == 0)
			task.status = Task.AD_FAILED;
		fire(BaseFetcher.MESSAGE_FAIL, task);
	}

	protected void fireAdDismissed(Task task) {
		fire(BaseFetcher.MESSAGE_DISMISS, task);
	}

	private void fire(int what, Task task) {
		if (task == null || task.handler == null)
			return;
		Handler handler = task.handler;
		handler.sendMessage(handler.obtainMessage(what, task));
	}
}
