/*
 * Screen element that acts on its parent's drawn view through applyTo and may hold sub-commands.
 */
package com.selririx.mvf.parser;

import android.app.Activity;

import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.parser.beans.command.ISubCommand;

import java.io.IOException;

/**
 * An element that acts: it is applied to the view of its parent when that view is drawn.
 */
public interface Command extends ScreenElement {

	/**
	 * Template rendering and I/O failures pass through to the caller.
	 */
	void applyTo(android.view.View viewToApply, Activity activity, Screen parentScreen)
			throws MustacheException, IOException;

	ScreenElement getParentView();

	void addSubCommand(ISubCommand subCommand);
}
