/*
 * Creates an Android Button whose text is the evaluated text template, then sizes it through the
 * base class. When a list shows the view for another row, only the text is evaluated again,
 * against that row's context. As a Listener, handleEvent redraws the whole root screen with the
 * activity stored by createView.
 */
package com.selririx.mvf.parser.beans.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.Listener;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.viewcomponents.IListHandler;

import java.io.IOException;

/**
 * A button titled by its text template. Its onClick and onHold commands run on a click and a
 * long click; after a click the screen is drawn again from the database, so that what the
 * commands changed shows.
 */
public class button extends BaseView implements Listener, IListHandler {

	public static final String TEXT_ATTR = "text";

	private final String[] attributArray = { TEXT_ATTR };

	private String text;
	private Button buttonView;
	/**
	 * Separate from BaseView's private activity; createView sets it, so handleEvent before any
	 * draw passes null to invalidate.
	 */
	private Activity activity;

	@Override
	protected View createView(Activity activity, Screen screen) throws MustacheException, IOException {
		this.activity = activity;
		buttonView = new Button(activity);
		initViewContent(activity, screen);
		return buttonView;
	}

	@Override
	public void initViewContent(Activity activity, Screen screen) throws MustacheException, IOException {
		// The text is set before sizing, so the view already holds its text when it is sized.
		buttonView.setText(getMustacheTemplateEngineResult(text, getContext(screen)));
		setViewSize(activity, buttonView);
	}

	/** A list row shown again for another row takes that row's text. */
	@Override
	public void populateAndroidView(Activity activity, com.caldavik.jmustache.Context context, Screen screen,
			View parentView) throws MustacheException, IOException {
		// Only the text follows the row, while size and commands stay as drawn; buttonView exists
		// only after createView.
		buttonView.setText(getMustacheTemplateEngineResult(text, context));
	}

	@Override
	public void handleEvent() {
		// For a BaseScreen root, invalidate resets the data sets and draws every view again, so
		// all of the screen's templates are evaluated anew.
		getRoot().invalidate(activity);
	}

	@Override
	protected String[] setAttributeArray() {
		return attributArray;
	}
}
