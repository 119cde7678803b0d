/*
 * A ScrollView that can report a requested position instead of its real offset, once the scroll-to
 * flag is set.
 */
package com.selririx.mvf.utility.strategy.table;

import android.content.Context;
import android.widget.ScrollView;

/**
 * The scroll view of a table, which remembers the position a scrollTo command asked for.
 */
public class TableScrollView extends ScrollView {

	private int scrollPosition;
	private boolean scrollToCmdCalled;

	public TableScrollView(Context context) {
		super(context);
	}

	/** The position asked for last, or the current one when none was asked for. */
	public int getScrollPosition() {
		// Example: with the flag set and 300 stored, 300 is returned even while getScrollY() is
		// still 0. Clearing the flag brings back the real offset.
		return scrollToCmdCalled ? scrollPosition : getScrollY();
	}

	public void setScrollPosition(int scrollPosition) {
		this.scrollPosition = scrollPosition;
	}

	public void setScrollToCmdCalled(boolean scrollToCmdCalled) {
		this.scrollToCmdCalled = scrollToCmdCalled;
	}
}
