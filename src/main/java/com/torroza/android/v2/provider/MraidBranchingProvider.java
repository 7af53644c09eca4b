package com.torroza.android.v2.provider;

import android.content.Intent;
import android.view.View;

import com.torroza.android.TorrozaActivity;
import com.torroza.android.internal.Ad;
import com.torroza.android.internal.AdLayout;
import com.torroza.android.internal.MraidAd;
import com.torroza.android.internal.MraidAdLayout;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.interstitial.TorrozaInterstitialProvider;

public class MraidBranchingProvider extends BranchingProvider {

	private static final String TAG = "MraidBranchProv";
	
	@Override
	public int prepare(Task task, String prep_request) {
		// The context supplies only the activity. The ad and the task are linked both ways before
		// prepare runs.
		MraidAd mraidAd = new MraidAd(new DumbTorrozaContext(task.appActivity), task.adService, true);
		mraidAd.task = task;
		task.ad = mraidAd;
		return mraidAd.prepare(prep_request);
	}

	@Override
	public boolean display(Task task) {
		if ( ( task == null ) || ( task.appActivity == null ) )
			return false;
		TorrozaLog.i(TAG, "display");
		Ad ad = task.ad;
		// get the Ad's layout, which includes callbacks etc.
		final AdLayout layout = ad.getLayout(task.appActivity);
		View view = layout.getView();
		if ( view != null)
		{
			if ( view instanceof MraidAdLayout )
			{
				MraidAdLayout mraidLayout = (MraidAdLayout)view;
				mraidLayout.addDisplayToReport();
				task.m_View = mraidLayout;
			}
			else
			{
				// The task's previous m_View is kept, but the activity is still started below.
				TorrozaLog.e(TAG, "View is not instance of MriadAdLayout");
			}

			// queue up the task for display
			synchronized (this) {
				Intent intent = new Intent(task.appActivity, TorrozaActivity.class);
				task.m_Type = Task.InterstitialType.View;
				// The map is keyed by position name, so another task for the same position
				// replaces this one. TorrozaActivity finds the task through the intent extra.
				TorrozaInterstitialProvider.s_TaskMap.put(task.positionName, task);
				intent.putExtra("com.torroza.InterstitialAdPosition", task.positionName);
				task.appActivity.startActivity(intent);
			}
		}
		// Runs even when the view is null and no activity was started.
		return ad.display();
	}
}
