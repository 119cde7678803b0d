package com.selririx.cxn.app.listeners;

/**
 * Listener notified about lock events
 *
 */
public interface LockListener extends Listener{
	/**
	 * Takes no type or message, unlike the inherited handleEvent.
	 */
	public void handleLockEvent();
}
