/*
 * A single method, called for each list row, that refills views already drawn from that row's
 * context instead of drawing them again. parentView is the row's view.
 */
package com.selririx.mvf.viewcomponents;

import android.app.Activity;
import android.view.View;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.parser.Screen;

import java.io.IOException;

/**
 * An element that can fill again the views it drew in a list row, for the context of another row.
 * The row view's tag is the row's Container.
 */
public interface IListHandler {

	void populateAndroidView(Activity activity, Context context, Screen screen, View parentView)
			throws IOException, MustacheException;
}
