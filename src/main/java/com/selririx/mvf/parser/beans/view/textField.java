/*
 * Wraps an EditText. initializeElementData stores the typed text under the field's id in the
 * screen context, then makes the screen resize and redraw its elements. Text watchers are added to
 * and removed from that same EditText.
 */
package com.selririx.mvf.parser.beans.view;

import android.app.Activity;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.selririx.mvf.parser.Screen;

/**
 * A field the user types into. The text typed is the value of its id in the screen's values, for
 * the templates of the screen; its onTextChanged and onShouldReplaceString commands watch it.
 */
public class textField extends BaseView implements Editable {

	private EditText editText;
	/**
	 * Kept from createView for initializeElementData, which receives no activity; null before the
	 * first draw.
	 */
	private Activity activity;

	@Override
	protected View createView(Activity activity, Screen screen) {
		this.activity = activity;
		// kept when the screen is drawn again, with the text typed
		if (editText == null) {
			editText = new EditText(activity);
		}
		initViewContent(activity, screen);
		return editText;
	}

	@Override
	public void initViewContent(Activity activity, Screen screen) {
		setViewSize(activity, editText);
	}

	@Override
	public void addTextChangeListner(TextWatcher watcher) {
		editText.addTextChangedListener(watcher);
	}

	@Override
	public void removeTextChangedListener(TextWatcher watcher) {
		editText.removeTextChangedListener(watcher);
	}

	/** Puts the text typed into the screen's values, then shows the views with the data read anew. */
	@Override
	public void initializeElementData(Screen screen) {
		try {
			// Any failure while storing the value is rethrown unchecked, and the steps below are
			// then skipped.
			screen.getContext().addValue(getID(), editText.getText().toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// The value is stored before the data flag is reset and sizes are invalidated, so the
		// redraw sees the new text.
		screen.resetDataFlag();
		screen.invalidateElementsSize(activity);
	}

	@Override
	protected String[] setAttributeArray() {
		return null;
	}
}
