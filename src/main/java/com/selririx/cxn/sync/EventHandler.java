package com.selririx.cxn.sync;

import com.selririx.cxn.app.listeners.SyncListner;

/**
 * Declares posting an event from text alone, which may throw, plus adding and removing sync
 * listeners.
 */
public interface EventHandler {

	public void makeEvent(String info) throws Exception;
	
	void addListner(SyncListner listner);
	
	void removeListner(SyncListner listner);

}
