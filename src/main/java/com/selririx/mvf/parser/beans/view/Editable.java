/*
 * Lets a command attach and detach a TextWatcher on the view's editable text.
 */
package com.selririx.mvf.parser.beans.view;

import android.text.TextWatcher;

/**
 * A view whose text the user edits.
 */
public interface Editable {

	void addTextChangeListner(TextWatcher watcher);

	void removeTextChangedListener(TextWatcher watcher);
}
