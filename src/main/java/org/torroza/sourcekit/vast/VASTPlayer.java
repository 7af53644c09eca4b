package org.torroza.sourcekit.vast;

import android.content.Context;

public class VASTPlayer {
	public interface VASTPlayerListener {
		public void vastReady();
		public void vastError(int error);
	}
	public VASTPlayer(Context context, VASTPlayerListener listener) { throw new UnsupportedOperationException("TODO"); }
	public void loadVideoWithData(String xml) { throw new UnsupportedOperationException("TODO"); }
	public void play() { throw new UnsupportedOperationException("TODO"); }
}
