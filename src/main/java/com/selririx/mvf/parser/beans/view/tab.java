/*
 * Holds a tab's text, image and screen attributes. Text and image are rendered as templates with
 * the root screen's context every time they are read; screen is returned as written.
 */
package com.selririx.mvf.parser.beans.view;

import com.selririx.mvf.parser.beans.BaseScreenElement;

/**
 * A tab of the screen's tab bar: its title, its icon file and the screen file it opens. The
 * commands inside it run when it is chosen. Title and icon are templates over the screen's
 * values, e.g. image="{{cxnPathToSiteMVXML}}list.png".
 */
public class tab extends BaseScreenElement {

	public static final String TEXT_ATTR = "text";
	public static final String IMAGE_ATTR = "image";
	public static final String SCREEN_ATTR = "screen";

	private final String[] attributArray = { TEXT_ATTR, IMAGE_ATTR, SCREEN_ATTR };

	private String text;
	private String image;
	private String screen;

	public String getText() {
		return render(text);
	}

	/** The file URI of the icon. */
	public String getImage() {
		return render(image);
	}

	/**
	 * Renders at call time, so a later change in the screen's values shows on the next read. Any
	 * failure is rethrown as an unchecked RuntimeException.
	 */
	private String render(String template) {
		try {
			return getMustacheTemplateEngineResult(template, getContext(getRoot()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Not a template; the screen name is returned raw.
	 */
	public String getScreen() {
		return screen;
	}

	@Override
	protected String[] setAttributeArray() {
		return attributArray;
	}
}
