/*
 * Evaluates the screen attribute as a Mustache template against the parent screen's context, then
 * asks the RootActivity to open that file under the FILE_NAME_EXTRA extra. The base command's work
 * runs before the name is resolved. The activity must be a RootActivity for the cast to hold.
 */
package com.selririx.mvf.parser.beans.command;

import android.app.Activity;
import android.view.View;

import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.beans.PostConditionCommand;
import com.selririx.mvf.viewcomponents.RootActivity;

import java.io.IOException;

/**
 * Opens the screen file named by its screen attribute, keeping the current screen to come back to.
 */
public class pushScreen extends BaseCommand implements PostConditionCommand {

	public static final String SCREEN_ATTR = "screen";
	/** The intent extra that names the screen file to open. */
	public static final String FILE_NAME_EXTRA = "fileNameAttr";

	private final String[] attributArray = { SCREEN_ATTR };

	private String screen;

	@Override
	public void applyTo(View viewToApply, Activity activity, Screen parentScreen) throws MustacheException, IOException {
		super.applyTo(viewToApply, activity, parentScreen);
		// The attribute may hold template tags, so the file that opens can depend on the values
		// currently in the screen's data sets.
		String fileName = getMustacheTemplateEngineResult(screen, getContext(parentScreen));
		((RootActivity) activity).applyPushScreenCommand(activity, FILE_NAME_EXTRA, fileName);
	}

	@Override
	protected String[] setAttributeArray() {
		return attributArray;
	}
}
