package com.selririx.cxn.app.listeners;

/**
 * This interface is used to raise events to 
 * listener classes about activeness of different classes
 *
 */
public interface Event {
	/**
	 * This method is used to add listeners to be notified about event
	 */
	public void addListener(Listener listener);
	/**
	 * This method is used to remove listeners in order to be no notified about the event
	 */
	public void removeListener(Listener listener);
	/**
	 * This method is used to notify the listeners about the event
	 */
	public void makeEvent(int type, String message);
}
