/*
 * Wraps an ad fetcher for one named position and relays its results to a replaceable listener. The
 * constructor registers a callback adapter and requests the first ad at once. getNewAd asks for
 * further ads, and display shows the fetched ad on the current activity. A process-wide
 * auto-display flag decides whether a received ad is shown immediately. Calls that swap the
 * activity, and calls that display an ad, lock on the instance. The inner context and display task
 * work through m_Fetcher, m_TorrozaContext and m_InterstitialQ.
 */
package com.torroza.android;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.torroza.android.internal.Ad;
import com.torroza.android.internal.TorrozaAdFetcher;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.interstitial.InterstitialLayout;
import com.torroza.android.v2.AdUpdateListener;
import com.torroza.android.v2.InterstitialFetcher;
import com.torroza.android.v2.Task;

import java.util.ArrayList;

public class TorrozaInterstitial 
{
	private final static String TAG = "TorrozaInterstitial";
	private TorrozaAdFetcher m_Fetcher;
	private String m_Position;
	private Activity m_Activity;
	private TorrozaInterstitialListener m_Listener;
    private InterstitialContext m_TorrozaContext = null;
    /**
     * Raw list of contexts; code that adds to it locks the list itself.
     */
    private ArrayList m_InterstitialQ;
    private InterstitialFetcher m_interstitialFetcher;

    public static final String TORROZA_ACTIVITY = "com.torroza.TorrozaActivity";
    
	/**
	 * Fetcher callbacks go to m_Listener, which starts as the listener given here; setListener and
	 * getNewAd change it. A null listener silences them.
	 */
	public TorrozaInterstitial(String position, Activity activity, TorrozaInterstitialListener listener)
	{
	    TorrozaAdManager.init(activity);
		m_Position = position;
		m_Activity = activity;
		m_Listener = listener;
		m_interstitialFetcher = new InterstitialFetcher(activity, position);
		// The adapter reads m_Listener each time a callback fires, so a listener swapped in later
		// is the one notified. It checks for null each time because setListener accepts null.
		m_interstitialFetcher.setAdUpdateListener(new AdUpdateListener() {
              public void onReceivedAd(Task task) {
                  if (m_Listener != null) {
                      m_Listener.onInterstitialReceived(TorrozaInterstitial.this);
                  }
                  // With auto display on, the listener hears about the ad first, then display runs
                  // under the same lock as display() and uses whatever m_Activity holds at that
                  // moment.
                  if (s_AutoDisplay) {
                      synchronized (TorrozaInterstitial.this) {
                          m_interstitialFetcher.display(m_Activity);
                      }
                  }
              }
            
              @Override
              public void onFailedToReceiveAd(Task task) {
                  if (m_Listener != null) {
                      m_Listener.onInterstitialFailedToReceive(TorrozaInterstitial.this);
                  }
              }
            
              @Override
              public void onDisplayScreen() {
                  if (m_Listener != null) {
                      m_Listener.onInterstitialDisplay(TorrozaInterstitial.this);
                  }
              }
            
              @Override
              public void onDismissScreen() {
                  if (m_Listener != null) {
                      m_Listener.onInterstitialDismiss(TorrozaInterstitial.this);
                  }
              }
          });
        // No getNewAd call is needed for the first ad; building the object starts the request.
        m_interstitialFetcher.getAd();
	}

	/** Setting this flag to true will automatically display the interstitial immediately after the ad has been fetched. 
	 * The callback {@link TorrozaInterstitialListener#onInterstitialReceived(TorrozaInterstitial)} will be called before the interstitial is displayed.
	 * @param autoDisplay 	If true, the interstitial ad will be fetched and then auto-displayed.
	 *  */
	public static void setAutoDisplay(boolean autoDisplay)
	{
		// Static, so it applies to every TorrozaInterstitial in the process, including fetches
		// already in flight.
		s_AutoDisplay = autoDisplay;
	}
	/**
	 * 
	 * @see #setAutoDisplay(boolean)
	 */
	public static boolean getAutoDisplay()
	{
		return s_AutoDisplay;
	}
	/**
	 * Static and false by default, so display() works until some caller turns auto display on.
	 */
	private static boolean s_AutoDisplay = false;
	
	/**
	 * Fetch a new interstitial ad.
	 * @param activity The activity used to display the interstitial.
	 * @param listener The listener to receive the notifications. If the listener is null, the listener that was set 
	 * previously will be used.
	 */
    public synchronized void getNewAd(Activity activity, TorrozaInterstitialListener listener) {
        TorrozaLog.i(TAG, "getNewAd() pos=" + m_Position);
        // The activity is replaced even when listener is null, so a later display uses the newest
        // activity.
        m_Activity = activity;
        if (listener != null)
            m_Listener = listener;

        // The one fetcher built in the constructor is reused for every request.
        m_interstitialFetcher.getAd();
    }
	
	/**
	 * Displays the fetched ad. The call is rejected while auto display is on.
	 */
	public void display()
	{
		// Checked before taking the lock, so an auto-display setting made later on another thread
		// is not seen by this call.
		if (s_AutoDisplay)
		{
			TorrozaLog.i(TAG,"display -- rejected due to autodisplay");
			return;
		}
		// Same monitor as getNewAd, so m_Activity cannot be swapped partway through a display.
		synchronized (this) {
		    m_interstitialFetcher.display(m_Activity);
		}
	}
	
	/**
	 * Clears the given context's ad, layout and handler, and detaches it from the fetcher and from
	 * m_TorrozaContext. It then reports onInterstitialDisplay and drops any exception the listener
	 * throws.
	 */
	private class DisplayTask 
		implements Runnable
	{
		InterstitialContext m_DisplayedContext;
	  	DisplayTask(InterstitialContext ctx)
		{
	  		m_DisplayedContext = ctx;
		}
		public void run()
		{
			TorrozaLog.i(m_Position,"Displaying Interstitial AD");
			m_TorrozaContext = null;
			m_DisplayedContext.m_CurrentAd = null;
			if (m_Fetcher != null)
			{
				m_Fetcher.remove(m_DisplayedContext);
				// notify requires holding m_Fetcher's monitor; it wakes one thread waiting on that
				// object.
				synchronized (m_Fetcher) {
					m_Fetcher.notify();
				}
			}
			
			m_DisplayedContext.m_Layout = null;
			m_DisplayedContext.m_Handler = null;

			if (m_Listener != null)
			{
				try {
					m_Listener.onInterstitialDisplay(TorrozaInterstitial.this);
				}
				catch(Exception e)
				{
					
				}
			}
		}
	}
	public void setPosition(String position)
	{
		m_Position = position;
	}
	public String getPosition()
	{
		return m_Position;
	}
	public TorrozaInterstitialListener getListener()
	{
		return m_Listener;
	}
	public void setListener(TorrozaInterstitialListener interstitialListener)
	{
		m_Listener = interstitialListener;
	}

	/**
	 * Per-fetch state handed to the fetcher. It accepts a fetch until failed or showAd runs, reads
	 * activity and position from the outer object when asked, has no view and never reports itself
	 * visible.
	 */
	private class InterstitialContext extends TorrozaContext 
	{
		private Handler m_Handler;
        private boolean m_ReadyToFetch;
        private Ad m_CurrentAd;
        private InterstitialLayout m_Layout;
        
        InterstitialContext()
        {
            m_Handler = new Handler();
            m_ReadyToFetch = true;
            // The layout takes the position current at construction; a later setPosition does not
            // reach it.
            m_Layout = new InterstitialLayout(m_Position);
        }
        // TorrozaContext overrides
        public boolean readyForAdFetch() 	{	return m_ReadyToFetch;	}
        public Activity getActivity() 		{	return m_Activity;		}
        public Handler getHandler() 		{	return m_Handler;		}
        public void nudgeAdFetcher() 		{	}
        public void SDKAdVisible(boolean visible) {	}
        public String getPosition() 		{	return m_Position;		}
        public View getView() 				{	return null;			}
        public boolean visible()			{ 	return false; 			}
        
        public InterstitialLayout interstitialLayout() {
            return m_Layout;
        }
        
        public boolean mm4rmExpanded(Ad ad) 
        {
            return true;
        }
        public void mm4rmRestored(Ad ad) {	        }
        /**
         * Only the first call has any effect: it detaches the context, posts the failure callback
         * and nulls m_Handler. Any later call just sets m_ReadyToFetch to false again and returns
         * at the null check.
         */
        public void failed() 
        {
        	m_ReadyToFetch = false;
            if ( m_Handler == null )
            {
                return;
            }
        	if (m_Fetcher != null)
            {
                m_Fetcher.remove(m_TorrozaContext);
            	m_TorrozaContext = null;
            	synchronized (m_Fetcher) {
            		m_Fetcher.notify();
            	}
            }
            if (m_Listener != null)
            {

            	// Posted to the handler's thread, which is the thread that built the context. The
            	// listener is checked again when the task runs because it may have changed since
            	// posting.
            	m_Handler.post(new Runnable() {
                    public void run()
                    {
                		if (m_Listener != null)
                		{
               				try {
               					m_Listener.onInterstitialFailedToReceive(TorrozaInterstitial.this);
               				}
                			catch(Exception e)
               				{
               					
               				}

                		}
                   	}});
            }
            // With no handler, later failed calls stop early and showAd returns false.
            m_Handler = null;
        }
        /**
         * Returns false once the handler is gone; otherwise it keeps the ad, refuses further
         * fetches and posts the received callback, then either displays at once or queues
         * m_TorrozaContext.
         */
        public boolean showAd(Ad ad) 
        {
            if (this.m_Handler == null)
            {
                return false;
            }
            m_ReadyToFetch = false;
            m_CurrentAd = ad;
            this.m_Handler.post(new Runnable() {
            	public void run()
            	{
            		if (m_Listener != null)
            		{
            			try {
            				m_Listener.onInterstitialReceived(TorrozaInterstitial.this);
            			}
            			catch(Exception e)
            			{
            				
            			}
            		}
            		if (s_AutoDisplay)
            		{
            			synchronized(TorrozaInterstitial.this)
            			{
            			    m_interstitialFetcher.display(m_Activity);
            			}
            		}
            		else
            		{
            			synchronized (m_InterstitialQ) 
            			{
            				TorrozaLog.i(m_Position, "adding item to m_InterstitialQ");
            				// Queues the outer m_TorrozaContext field, not this object.
            				m_InterstitialQ.add(m_TorrozaContext);
            				TorrozaLog.i("Queue contains: " + m_InterstitialQ.size());
            			}
            		}
            	}
            });
            return true;
        }
	}
}
