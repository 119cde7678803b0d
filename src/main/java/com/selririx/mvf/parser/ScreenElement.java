/*
 * Contract for every node of the parsed screen tree: parent and root links, child registration by
 * type, template context and content, and notices sent upward such as setListOfSequences.
 */
package com.selririx.mvf.parser;

import android.app.Activity;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.MustacheException;

import java.io.IOException;

/**
 * An element of a parsed screen file: a view, a command, a data set or the screen itself.
 */
public interface ScreenElement {

	/** Adds a child element; type 2 is a command, 1 a view, 0 a data set. */
	void addScreenElement(String name, ScreenElement object, int type);

	/**
	 * Null for the element at the top; getContext of a BaseScreenElement then asks the screen
	 * itself.
	 */
	ScreenElement getParent();

	void setParent(ScreenElement parent);

	Screen getRoot();

	void setRoot(Screen root);

	String getID();

	/** The values that the templates of this element read. */
	Context getContext(Screen screen) throws MustacheException, IOException;

	/** The text of the element, as written. */
	String getContent();

	/** The text of the element rendered against its context. */
	String getContent(Screen screen) throws MustacheException, IOException;

	/**
	 * Stores the raw text; getContent(Screen) renders it again on each call.
	 */
	void setElementContent(String content);

	/** Tells the parents that view lays out its rows itself. */
	void setListOfSequences(View view);

	/** Computes the sizes of the drawn views again. */
	void invalidateSize(Activity activity);
}
