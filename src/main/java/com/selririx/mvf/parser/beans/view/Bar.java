/*
 * Builds the bar as a RelativeLayout, sized like any other view. When backgroundColor is set, it
 * evaluates the colour template and paints a gradient drawable at the layout's current width and
 * height. After the base class has drawn the sub views, each rightItem's view gets a rule that
 * pins it to the bar's right edge.
 */
package com.selririx.mvf.parser.beans.view;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.utility.DrawUtility;

import java.io.IOException;

/**
 * A navigation bar: its leftItem on the left, its rightItem on the right and its title label
 * where the label's position puts it, on a background of one colour or a gradient.
 */
public class Bar extends BaseView {

	public static final String BACKGROUND_COLOR = "backgroundColor";

	private final String[] attributArray = { BACKGROUND_COLOR };

	private String backgroundColor;
	private RelativeLayout barLayout;

	@Override
	protected View createView(Activity activity, Screen screen) throws MustacheException, IOException {
		// initViewContent works on this field, so the layout must exist before that call.
		barLayout = new RelativeLayout(activity);
		initViewContent(activity, screen);
		return barLayout;
	}

	@Override
	public void initViewContent(Activity activity, Screen screen) throws MustacheException, IOException {
		// Sizing runs before the background, so the gradient takes the width and height just
		// applied to the layout params.
		setViewSize(activity, barLayout);
		if (backgroundColor != null) {
			// The value is a template, so the colours can come from the screen's data.
			String colors = getMustacheTemplateEngineResult(backgroundColor, getContext(screen));
			barLayout.setBackgroundDrawable(DrawUtility.getGradientDrawable(colors,
					barLayout.getLayoutParams().width, barLayout.getLayoutParams().height));
		}
	}

	@Override
	public void drawSubElements(Activity activity, Screen screen) throws MustacheException, IOException {
		super.drawSubElements(activity, screen);
		for (com.selririx.mvf.parser.View view : getSubViews()) {
			// Runs after super has added every sub view to the RelativeLayout. addView leaves
			// RelativeLayout.LayoutParams on each child, so the cast holds.
			if (view instanceof rightItem) {
				((RelativeLayout.LayoutParams) ((rightItem) view).currentView.getLayoutParams())
						.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
		}
	}

	@Override
	protected String[] setAttributeArray() {
		return attributArray;
	}
}
