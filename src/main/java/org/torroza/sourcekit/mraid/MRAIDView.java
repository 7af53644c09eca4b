package org.torroza.sourcekit.mraid;

import android.content.Context;
import android.webkit.WebView;

public class MRAIDView extends WebView {
	public MRAIDView(Context context) { super(context); throw new UnsupportedOperationException("TODO"); }
}
