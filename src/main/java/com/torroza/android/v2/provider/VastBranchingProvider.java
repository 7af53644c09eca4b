/*
 * Prepares and plays VAST video ads. prepare builds a VASTPlayer and starts loading on a separate
 * thread. It then blocks on this object's monitor until the listener's vastReady or vastError
 * stores a result and calls notifyAll. display logs a display report, registers the task under its
 * position, and tells the player to play that position. Both methods synchronize on the instance,
 * and the listener callbacks do the same.
 */
package com.torroza.android.v2.provider;

import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.interstitial.TorrozaInterstitialProvider;

import org.torroza.sourcekit.vast.VASTPlayer;

public class VastBranchingProvider extends BranchingProvider
{
  private static final String TAG = "VastBranchProv";
  private VASTPlayer vastPlayer;
  /**
   * If the wait is interrupted, prepare returns whatever value this field already holds.
   */
  private int prepareRetval;
  private VASTPlayer.VASTPlayerListener vastPlayerListener;

  @Override
  synchronized public int prepare(Task task, String prep_request)
  {
    TorrozaLog.d(TAG, "prepare");
    initVASTPlayerListener();
    vastPlayer = new VASTPlayer(task.appActivity, vastPlayerListener);
    // Loading happens off the calling thread, because that thread is about to wait.
    new Thread(new LoadVideoRunnable(prep_request),"LoadVideoThread").start(); 
    TorrozaLog.d(TAG, "waiting...");
    // blocks until the listener reports ready or error
    try
    {
      // wait releases the monitor, which lets the listener callbacks enter their synchronized
      // blocks.
      wait();
    }
    catch (InterruptedException e)
    {
    }
    TorrozaLog.d(TAG, "waking...");
    return prepareRetval;
  }

  @Override
  synchronized public boolean display(Task task)
  {
	  TorrozaLog.d(TAG, "display");
	  // A null player means prepare has not run on this instance.
	  if ( ( task == null ) || ( task.appActivity == null ) || (vastPlayer == null) )
		  return false;
	  ReportManager.addDisplayEvent(task.adService, task);
	  // The player finds the task under its position, as TorrozaActivity does.
	  TorrozaInterstitialProvider.s_TaskMap.put(task.positionName, task);
	  vastPlayer.play(task.positionName);
	  return true;
  }

  private void initVASTPlayerListener()
  {
	vastPlayerListener = new VASTPlayer.VASTPlayerListener(){
	public void vastReady()
	{
	  TorrozaLog.d(TAG, "vastPlayerListener vastReady");
	  synchronized(VastBranchingProvider.this)
	  {
	    // prepare returns this value.
	    prepareRetval = Task.AD_RECEIVED;
	    VastBranchingProvider.this.notifyAll();
	  }
	}
	public void vastError(int error)
	{
      TorrozaLog.d(TAG, "vastPlayerListener vastError " + error);
	  synchronized(VastBranchingProvider.this)
	  {
	    prepareRetval = Task.AD_FAILED;
	    VastBranchingProvider.this.notifyAll();
	  }
	}
    };
  }
  
  private class LoadVideoRunnable implements Runnable
  {
    private final String data;

    public LoadVideoRunnable(String data)
    {
      this.data = data;
    }

    @Override 
    public void run()
    {
      TorrozaLog.d(TAG, "LoadVideoRunnable run");
      // Reads the field when the thread runs, so it uses whichever player the field holds at that
      // moment.
      vastPlayer.loadVideoWithData(data);
    }
  }       
}
