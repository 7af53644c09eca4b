/*
 * Callbacks through which a player reports being prepared, completing, or failing.
 */
package com.torroza.ormma.controller.util;

public interface OrmmaPlayerListener {

	public void onPrepared();
	public void onComplete();
	public void onError();
	
}
