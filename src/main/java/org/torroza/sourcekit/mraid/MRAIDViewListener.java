/*
 * Callbacks for an MRAIDView's load, expand, close, resize and click events. Only resize returns a
 * boolean, and it receives the new size and offsets.
 */
package org.torroza.sourcekit.mraid;

public interface MRAIDViewListener {

	public void mraidViewLoaded(MRAIDView mraidView);
	public void mraidViewExpand(MRAIDView mraidView);
	public void mraidViewClose(MRAIDView mraidView);
	public boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offset_x, int offset_y);
	public void mraidViewClick(MRAIDView mraidView);

}
