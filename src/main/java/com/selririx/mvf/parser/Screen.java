/*
 * Contract of a parsed screen as the activities use it. A screen draws itself into a root view and
 * redraws on request, and it serves the values its templates read. It also keeps computed sizes
 * and the drawn views, and answers for its tabs and the back button.
 */
package com.selririx.mvf.parser;

import android.app.Activity;
import android.view.ViewGroup;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.parser.beans.view.tab;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A parsed screen file, drawn into a root view of an activity.
 */
public interface Screen extends ScreenElement {

	/** Draws the screen into vg once vg can be laid out. */
	void applyToRootView(Activity activity, ViewGroup vg);

	/** Draws the screen again into its root view. */
	void invalidate(Activity activity);

	/** The values of the screen: the data sets by name and the values that commands add. */
	Context getContext() throws MustacheException, IOException;

	/** Makes the data sets read the database again. */
	void resetDataFlag();

	/** The drawn views by the hashCode of their element. */
	HashMap<Integer, WeakReference<android.view.View>> getHashToViewHandler();

	int getScreenHeight();

	/** The height of the root view, 0 until it is laid out. */
	int getComponentLayoutHeight();

	/** Forgets the sizes computed, for a new screen size. */
	void resetComponentLayoutData();

	/**
	 * Same signature as ScreenSizeCangeListner's method, so the listener's calls can be passed
	 * straight on to a screen.
	 */
	void invalidateElementsSize(Activity activity);

	boolean isNeedToParce();

	ArrayList<tab> getTabButtons();

	boolean isTabBarHidden();

	/** @return true when the screen handled back itself. */
	boolean applyBackButton() throws MustacheException, IOException;
}
