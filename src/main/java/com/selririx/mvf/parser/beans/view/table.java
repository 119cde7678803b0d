/*
 * Builds a vertical LinearLayout of rows inside a TableScrollView and draws each sub view as a
 * row. The cells under it reach the shared state through their parent: the style wrapping the
 * scroll view, the first and last elements, and the Y position that putLastElementHeight
 * accumulates. invalidateSize resizes the scroll view, removes every row and draws them all again
 * against the root screen.
 */
package com.selririx.mvf.parser.beans.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.utility.strategy.table.BaseTableStyle;
import com.selririx.mvf.utility.strategy.table.TableScrollView;

import java.io.IOException;

/**
 * A table: its cells and cell sequences are laid out one under another in its scroll view. It
 * keeps what its cells share: the style with the scroll view, and its first and last cells.
 */
public class table extends BaseView implements ITableElement {

	private TableScrollView scrollView;
	private LinearLayout rowsLayout;
	private BaseTableStyle tableStyle;
	private ITableElement firstElement;
	private ITableElement lastElement;
	private int lastElementPositionY;

	@Override
	protected View createView(Activity activity, Screen screen) {
		scrollView = new TableScrollView(activity);
		rowsLayout = new LinearLayout(activity);
		rowsLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(rowsLayout);
		// The style is built on the same scroll view whose only child is the rows layout, so
		// getTableStyle().getSctollView() is this table's scroll view.
		tableStyle = new BaseTableStyle(scrollView);
		initViewContent(activity, screen);
		return scrollView;
	}

	@Override
	public void initViewContent(Activity activity, Screen screen) {
		setViewSize(activity, scrollView);
	}

	/** A list scrolls its rows itself, so it takes the height of the table. */
	@Override
	public void drawSubElements(Activity activity, Screen screen) throws MustacheException, IOException {
		for (com.selririx.mvf.parser.View view : getSubViews()) {
			// Each sub view is drawn with the screen's map of drawn views by hash.
			View row = ((BaseView) view).draw(activity, screen, screen.getHashToViewHandler());
			// Only a ListView row gets new params: MATCH_PARENT wide and getViewHeight() tall.
			// Other rows keep the params their draw gave them.
			if (row instanceof ListView) {
				row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						getViewHeight()));
			}
			addDetached(rowsLayout, row);
		}
	}

	/** Data read anew can turn a cell sequence's list into a layout or back: the rows are drawn again. */
	@Override
	public void invalidateSize(Activity activity) {
		setViewSize(activity, scrollView);
		// Old rows are removed first, because drawSubElements only appends.
		rowsLayout.removeAllViews();
		try {
			// getRoot() supplies the screen. A checked failure while drawing is rethrown
			// unchecked.
			drawSubElements(activity, getRoot());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public BaseTableStyle getTableStyle() {
		return tableStyle;
	}

	/** The rows are of one kind when the table holds one cell sequence of one cell. */
	@Override
	public boolean isContainsSameTypeCells() {
		// One sequence holding one cell gives true. Two sequences, or one sequence holding two
		// cells, give false. The size check comes first, so get(0) is never reached on an empty
		// table.
		return getSubViews().size() == 1 && ((BaseView) getSubViews().get(0)).getSubViews().size() == 1;
	}

	@Override
	public ITableElement getFirstElement() {
		return firstElement;
	}

	@Override
	public void setFirstElement(ITableElement newElement) {
		firstElement = newElement;
	}

	@Override
	public ITableElement getLastElement() {
		return lastElement;
	}

	@Override
	public void setLastElement(ITableElement newElement) {
		lastElement = newElement;
	}

	@Override
	public int getLastElementPositionY() {
		return lastElementPositionY;
	}

	/** The next element goes under the last one; firstClear starts again from the top. */
	@Override
	public void putLastElementHeight(int height, Boolean firstClear) {
		// Example: after heights 40 and 60 the position is 100. Calling putLastElementHeight(30,
		// true) then gives 30.
		lastElementPositionY = (firstClear ? 0 : lastElementPositionY) + height;
	}

	@Override
	protected String[] setAttributeArray() {
		return null;
	}
}
