package com.torroza.ormma.view;

import android.content.Context;
import android.webkit.WebView;

public class OrmmaView extends WebView {
	public Context mContext;
	public interface OrmmaViewListener {
		public boolean onReady();
		public boolean onResize();
		public boolean onResizeClose();
		public boolean onExpand();
		public boolean onExpandClose();
		public boolean onEventFired();
		public void handleRequest(String url);
		public void onFinishedLoading();
		public void onBillableEvent();
		public void onClick();
		public void onHide();
	}
	public OrmmaView(Context context) { super(context); throw new UnsupportedOperationException("TODO"); }
	public void loadDataFromString(String html) { throw new UnsupportedOperationException("TODO"); }
	public void setListener(OrmmaViewListener listener) { throw new UnsupportedOperationException("TODO"); }
	public boolean isExpanded() { throw new UnsupportedOperationException("TODO"); }
}
