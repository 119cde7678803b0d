/*
 * Builds a RadioButton. Its label comes from the text template and its checked flag from the
 * checked template, both rendered with the screen's context each time initViewContent runs.
 */
package com.selririx.mvf.parser.beans.view;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.parser.Screen;

import java.io.IOException;

/**
 * A radio button of a radioGroup row: its text and whether it is checked are templates over the
 * row.
 */
public class radioItem extends BaseView {

	public static final String TEXT_ATTR = "text";
	public static final String CHECKED_ATTR = "checked";

	/**
	 * Returned by setAttributeArray; the fields text and checked hold the raw templates.
	 */
	private final String[] attributArray = { TEXT_ATTR, CHECKED_ATTR };

	private String text;
	private String checked;
	private RadioButton radioButton;
	/**
	 * Set from the rendered checked template on each initViewContent; false before the first draw.
	 */
	private boolean isChecked;

	@Override
	protected View createView(Activity activity, Screen screen) throws MustacheException, IOException {
		radioButton = new RadioButton(activity);
		initViewContent(activity, screen);
		return radioButton;
	}

	@Override
	public void initViewContent(Activity activity, Screen screen) throws MustacheException, IOException {
		Context context = getContext(screen);
		radioButton.setText(getMustacheTemplateEngineResult(text, context));
		// The result is only stored for isChecked; it is not applied to radioButton here.
		isChecked = isTrue(getMustacheTemplateEngineResult(checked, context));
		setViewSize(activity, radioButton);
	}

	public boolean isChecked() {
		return isChecked;
	}

	@Override
	protected String[] setAttributeArray() {
		return attributArray;
	}
}
