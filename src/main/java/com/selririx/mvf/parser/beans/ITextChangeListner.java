/*
 * Gives access to the TextWatcher that a command uses to follow text edits.
 */
package com.selririx.mvf.parser.beans;

import android.text.TextWatcher;

/**
 * A command that watches the text of its view.
 */
public interface ITextChangeListner {

	TextWatcher getTextChangeListner();
}
