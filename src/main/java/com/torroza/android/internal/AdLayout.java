/*
 * Base for ad layouts: subclasses supply the view, and notifyClick passes a click to the
 * registered listener with the parent ad view as the clicked view.
 */
package com.torroza.android.internal;

import android.view.View;

import com.torroza.android.TorrozaAdView;

public abstract class AdLayout {
	
	private View.OnClickListener m_ClickListener;
	private TorrozaAdView m_Parent;
	
	public Ad getAd() 
	{
		return null;
	}
	
	public void notifyClick()
	{
		// Does nothing until setOnClickListener stores a listener.
		if (m_ClickListener != null)
			m_ClickListener.onClick(m_Parent);
	}
	
	public void setOnClickListener(View.OnClickListener l, TorrozaAdView parent) 
	{
		m_ClickListener = l;
		m_Parent = parent;
	}
	
    public abstract View getView();
    public boolean isHouseVideo()
    {
    	return false;
    }
    public void destroyWebView() {}
}
