/*
 * Exposes the Listener objects to notify; button is one such Listener.
 */
package com.selririx.mvf.parser.beans.command;

import com.selririx.mvf.Listener;

import java.util.List;

/**
 * A command that tells listeners when it runs.
 */
public interface CommandListner {

	List<Listener> getCommandListenersList();
}
