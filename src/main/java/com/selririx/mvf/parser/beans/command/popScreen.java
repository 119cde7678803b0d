/*
 * Reads the optional count attribute and hands the step back to the RootActivity, which removes
 * the screens. applyTo runs the base command's work first, then works out the count. The activity
 * passed in must be a RootActivity or the cast fails. The extra name is the one pushScreen uses to
 * name screen files.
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
 * Goes back the number of screens its count attribute gives, one when it has none.
 */
public class popScreen extends BaseCommand implements PostConditionCommand {

	public static final String COUNT_ATTR = "count";

	private final String[] attributArray = { COUNT_ATTR };

	private String count;

	@Override
	public void applyTo(View viewToApply, Activity activity, Screen parentScreen) throws MustacheException, IOException {
		super.applyTo(viewToApply, activity, parentScreen);
		// The text is trimmed, so " 3 " goes back three screens; text that is not a whole number
		// makes parseInt throw NumberFormatException.
		int screenCount = count != null ? Integer.parseInt(count.trim()) : 1;
		((RootActivity) activity).applyPopScreenCommand(activity, pushScreen.FILE_NAME_EXTRA, screenCount);
	}

	@Override
	protected String[] setAttributeArray() {
		return attributArray;
	}
}
