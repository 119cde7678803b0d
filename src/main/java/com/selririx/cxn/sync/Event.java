package com.selririx.cxn.sync;

/**
 * Declares posting an event with a type and text, and adding or removing listeners.
 */
public interface Event {

	public void makeEvent(int type, String info);
	
	void addListner(SyncListner listner);
	
	void removeListner(SyncListner listner);
}
