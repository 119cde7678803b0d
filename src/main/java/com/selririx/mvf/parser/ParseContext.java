/*
 * Mutable state shared by the Parser and its element handlers during one parse: the screen being
 * built and the element that receives children and text.
 */
package com.selririx.mvf.parser;

/**
 * The state of a parse: the screen built and the element whose children are being read.
 */
public class ParseContext {

	private Screen resultScreen;
	private ScreenElement currentParentElement;

	public Screen getResultScreen() {
		return resultScreen;
	}

	public void setResultScreen(Screen resultScreen) {
		this.resultScreen = resultScreen;
	}

	public ScreenElement getCurrentParentElement() {
		return currentParentElement;
	}

	public void setCurrentParentElement(ScreenElement currentParentElement) {
		this.currentParentElement = currentParentElement;
	}
}
