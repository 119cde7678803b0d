/*
 * Callback with no arguments, run when a watched screen event happens.
 */
package com.selririx.mvf;

/**
 * Told when something happened on a screen, for example a command ran or a view was touched.
 */
public interface Listener {

	void handleEvent();
}
