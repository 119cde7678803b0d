package com.selririx.mvf.parser.beans.view;

import com.selririx.mvf.parser.beans.BaseScreenElement;

/**
 * A tab of the screen's tab bar: its title, its icon file and the screen file it opens. The
 * commands inside it run when it is chosen.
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
		return text;
	}

	public String getImage() {
		return image;
	}

	public String getScreen() {
		return screen;
	}

	@Override
	protected String[] setAttributeArray() {
		return attributArray;
	}
}
