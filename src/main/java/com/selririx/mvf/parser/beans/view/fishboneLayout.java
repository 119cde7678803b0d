/*
 * Lays out its views in a RelativeLayout sized from the screen file. When filled for a list row,
 * it passes the row's context to each contained view that can take one.
 */
package com.selririx.mvf.parser.beans.view;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.viewcomponents.IListHandler;

import java.io.IOException;

/**
 * A layout of views placed by their own positions; labels in it keep no minimum size.
 */
public class fishboneLayout extends BaseView implements IListHandler {

	/**
	 * Created by createView and sized straight away through initViewContent.
	 */
	private RelativeLayout layout;

	@Override
	protected View createView(Activity activity, Screen screen) {
		layout = new RelativeLayout(activity);
		initViewContent(activity, screen);
		return layout;
	}

	@Override
	public void initViewContent(Activity activity, Screen screen) {
		setViewSize(activity, layout);
	}

	/** Hands a list row's context on to the views it holds. */
	@Override
	public void populateAndroidView(Activity activity, Context context, Screen screen, View parentView)
			throws IOException, MustacheException {
		// Views that are not IListHandler are skipped and keep what they drew. Unlike cell, this
		// layout stores no context of its own.
		for (com.selririx.mvf.parser.View view : getSubViews()) {
			if (view instanceof IListHandler) {
				((IListHandler) view).populateAndroidView(activity, context, screen, parentView);
			}
		}
	}

	@Override
	protected String[] setAttributeArray() {
		return null;
	}
}
