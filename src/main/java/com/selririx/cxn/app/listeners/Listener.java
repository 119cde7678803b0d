package com.selririx.cxn.app.listeners;

/**
 * Listener interface which is used as a base for 
 * other listeners
 *
 */
public interface Listener {
	/**
	 * Event types for handleEvent; boxed Integer, so they unbox when compared with ints.
	 */
	public static Integer WAIT_DLG_START = 1;
	public static Integer WAIT_DLG_STOP = 2;
	
	public void handleEvent (int eventType, String message);
}
