/*
 * Prepares and shows ORMMA ads. prepare wraps an OrmmaAd around a DumbTorrozaContext, links the ad
 * and the task to each other, and delegates to the ad. display records a display report, stores
 * the task in the shared map under its position name, and starts TorrozaActivity, which uses the
 * intent extra to find the task.
 */
package com.torroza.android.v2.provider;

import android.content.Intent;
import android.view.View;

import com.torroza.android.TorrozaActivity;
import com.torroza.android.internal.Ad;
import com.torroza.android.internal.AdLayout;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.internal.OrmmaAd;
import com.torroza.android.internal.OrmmaAdLayout;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.interstitial.TorrozaInterstitialProvider;

public class OrmmaBranchingProvider extends BranchingProvider {

	@Override
	public int prepare(Task task, String prep_request) {
		OrmmaAd ormmaAd = new OrmmaAd(new DumbTorrozaContext(task.appActivity), task.adService);
		ormmaAd.task = task;
		task.ad = ormmaAd;
		return ormmaAd.prepare(prep_request);
	}

	@Override
	public boolean display(Task task) {
		// Checked before task.ad is read, so a null task returns false without throwing.
		if ( ( task == null ) || ( task.appActivity == null ) )
			return false;
		TorrozaLog.i("OrmmaBranchingProvider.display()");
		Ad ad = task.ad;
		// get the Ad's layout, which includes callbacks etc.
		final AdLayout layout = ad.getLayout(task.appActivity);
		View view = layout.getView();
		if ( view != null)
		{
			if ( view instanceof OrmmaAdLayout )
			{
				OrmmaAdLayout ormmaLayout = (OrmmaAdLayout)view;
				ormmaLayout.addDisplayToReport();
				task.m_View = ormmaLayout;
			}  
			else
			{
				TorrozaLog.e("Problem, view is not instance of OrmmaAdLayout");
			}

			// queue up the task for display
			synchronized (this) {
				Intent intent = new Intent(task.appActivity, TorrozaActivity.class);
				task.m_Type = Task.InterstitialType.View;
				// Keyed by position, so a later task for the same position replaces this one.
				TorrozaInterstitialProvider.s_TaskMap.put(task.positionName, task);
				intent.putExtra("com.torroza.InterstitialAdPosition", task.positionName);
				task.appActivity.startActivity(intent);
			}
		}
		// Reached even when the view is null, in which case no activity was started.
		return ad.display();
	}
}
