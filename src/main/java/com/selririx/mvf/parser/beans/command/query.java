/*
 * Renders the element's content against the screen and hands the text to the parent through
 * setElementContent, after the base applyTo has notified listeners and applied nested commands.
 */
package com.selririx.mvf.parser.beans.command;

import android.app.Activity;
import android.view.View;

import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.beans.PostConditionCommand;

import java.io.IOException;

public class query extends BaseCommand implements PostConditionCommand{

	public query() {
		super();
	}

	@Override
	public void applyTo(View viewToApply, Activity activity, Screen parentScreen) throws MustacheException, IOException {
		super.applyTo(viewToApply, activity, parentScreen);
		String content = getContent(parentScreen);
		getParent().setElementContent(content);
	}
	
}
