/*
 * Shows one ad view at a time with no animation. addAdView swaps the held view for the new one and
 * tells the parent TorrozaAdView it is displayed. removeAdView takes the view out and returns it,
 * and setVisibility passes visibility on to it.
 */
package com.torroza.android.internal;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.torroza.android.TorrozaAdView;

public class PlainSwitcher extends FrameLayout implements TorrozaAdSwitcher {
	
	private View current;

	public PlainSwitcher(Context context) {
		super(context);
	}
	
	@Override
	public void setAnimationType(String animation) {
	}
	
	@Override
	public void addAdView(View v) {
		// Adding the current view again does nothing, so onDisplay is not called twice for it.
		if( current == v )
			return;
		// Remove old view
		if (current != null) {
			removeView(current);
		}

		// Show new view
		current = v;
		addView(v);
		// The parent is assumed to be a TorrozaAdView.
		TorrozaAdView adView = (TorrozaAdView) getParent();
		adView.onDisplay();
	}

	@Override
	public View removeAdView() {
		if (current != null) {
			removeView(current);
		}
		// Returns the removed view, or null when none was held.
		View ret = current;
		current = null;
		return ret;
	}
	
	@Override
	public void setVisibility( int visibility) {
		super.setVisibility(visibility);
		if(current != null) {
			// INVISIBLE becomes GONE for the child, so it takes up no space.
			if( visibility == View.INVISIBLE)
				current.setVisibility(View.GONE);
			else 
				current.setVisibility(visibility);
		}
	}

	@Override
	public boolean animated() {
		return false;
	}

	@Override
	public View getCurrentView() {
		return current;
	}

}
