package com.selririx.mvf.parser;

/**
 * An element that draws an Android view.
 */
public interface View extends ScreenElement {
}
