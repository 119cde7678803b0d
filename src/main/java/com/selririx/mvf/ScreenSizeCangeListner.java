/*
 * Callback run with the activity when the available screen space changes.
 */
package com.selririx.mvf;

import android.app.Activity;

/**
 * Told when the space of the screen changed, so that the elements compute their sizes again.
 */
public interface ScreenSizeCangeListner {

	void invalidateElementsSize(Activity activity);
}
