/*
 * Observer contract: a source keeps its listeners and notifies them on request.
 */
package com.selririx.mvf;

/**
 * A source of events that notifies its listeners.
 */
public interface Event {

	void addListener(Listener listener);

	void removeListener(Listener listener);

	void notifyListeners();
}
