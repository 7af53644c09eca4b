package com.torroza.android.internal;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.torroza.android.TorrozaActivity;

import org.torroza.sourcekit.mraid.MRAIDView;
import org.torroza.sourcekit.mraid.MRAIDViewListener;

public class MraidAdLayout extends RelativeLayout implements MRAIDViewListener {
	public MraidAdLayout(Context context) { super(context); throw new UnsupportedOperationException("TODO"); }
	public void addDisplayToReport() { throw new UnsupportedOperationException("TODO"); }
	public void clearMraidView() { throw new UnsupportedOperationException("TODO"); }
	public static View getWebView(int id, TorrozaActivity activity) { throw new UnsupportedOperationException("TODO"); }
	public void mraidViewLoaded(MRAIDView mraidView) { throw new UnsupportedOperationException("TODO"); }
	public void mraidViewExpand(MRAIDView mraidView) { throw new UnsupportedOperationException("TODO"); }
	public void mraidViewClose(MRAIDView mraidView) { throw new UnsupportedOperationException("TODO"); }
	public boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY) { throw new UnsupportedOperationException("TODO"); }
	public void mraidViewClick(MRAIDView mraidView) { throw new UnsupportedOperationException("TODO"); }
}
