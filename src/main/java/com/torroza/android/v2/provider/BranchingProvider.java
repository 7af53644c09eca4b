package com.torroza.android.v2.provider;

import android.app.Activity;
import android.view.View;

import com.torroza.android.internal.Ad;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.interstitial.InterstitialLayout;
import com.torroza.android.v2.Task;

/**
 *  Base class for the providers that prepare and display a particular
 *  type of ad (MRAID, ORMMA, VAST).
 */
public abstract class BranchingProvider {
    
	/**
	 *   Execute prepare stage for this type of ad ( html based ads, ormma based, video ... )
	 *   Fill task with results after prepare is completed.
	 *   Return response
	 * @param task
	 * @param prep_request
	 * @return the result of the prepare stage.
	 */
	public abstract int prepare(Task task, String prep_request);
	
	
	/**
	 *   Execute display stage for this type of ad.
	 */
	public abstract boolean display(Task task);	

	
	/**
	 * Minimal context used by the Ormma and MRAID implementations.
	 */
	protected class DumbTorrozaContext extends TorrozaContext
	{
		/**
		 * Only the activity is real; every other callback is a no-op or returns false or null, so
		 * an ad built on this context can never fetch, show itself or report visibility through
		 * it.
		 */
		private Activity m_activity;
		public DumbTorrozaContext(Activity activity)
	    {
			m_activity = activity;
	    }
		public boolean readyForAdFetch(){ return false; }
		public Activity getActivity() { return m_activity; }
		public void failed() { }
		public boolean showAd(final Ad  ad) { return false; }
	    public boolean visible() { return false; }
	    public View getView() { return null; }
	    public void nudgeAdFetcher() { }
	    public boolean mm4rmExpanded(Ad ad) { return false; }
	    public void mm4rmRestored(Ad ad) { }
	    public void SDKAdVisible(boolean bVisible) { }
	    public String getPosition() {return null; }
	    public InterstitialLayout interstitialLayout()
	    { return new InterstitialLayout("X"); }
	}
}
