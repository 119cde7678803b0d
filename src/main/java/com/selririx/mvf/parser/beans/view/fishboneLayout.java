package com.selririx.mvf.parser.beans.view;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.selririx.mvf.parser.Screen;

/**
 * A layout of views placed by their own positions; labels in it keep no minimum size.
 */
public class fishboneLayout extends BaseView {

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

	@Override
	protected String[] setAttributeArray() {
		return null;
	}
}
