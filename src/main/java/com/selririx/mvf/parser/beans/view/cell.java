/*
 * Draws one row as a RelativeLayout holding the row's sub views. createView builds the layout and
 * sizes it. drawSubElements clears the layout, draws each sub view into it and then invalidates
 * the size. populateAndroidView stores a list row's context and passes it to the sub views that
 * accept one. Every ITableElement call is forwarded to the parent, so all rows of one table share
 * the parent's style, first and last elements, and running Y position.
 */
package com.selririx.mvf.parser.beans.view;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.utility.strategy.table.BaseTableStyle;
import com.selririx.mvf.viewcomponents.IListHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * A row of a cellSequence, drawn once for each row of its data, with the row's values in its
 * context.
 */
public class cell extends BaseView implements ITableElement, IListHandler {

	/**
	 * Made by createView; until then it is null, and isCellVisible reports the row as not visible.
	 */
	private RelativeLayout layout;

	@Override
	protected View createView(Activity activity, Screen screen) {
		layout = new RelativeLayout(activity);
		// The layout must exist before initViewContent, because that call sizes it.
		initViewContent(activity, screen);
		return layout;
	}

	@Override
	public void initViewContent(Activity activity, Screen screen) {
		setViewSize(activity, layout);
	}

	@Override
	public void drawSubElements(Activity activity, Screen screen) throws MustacheException, IOException {
		// Draws with the screen's own map of drawn views by hash.
		drawSubElements(activity, screen, screen.getHashToViewHandler());
	}

	/** Draws the sub views anew into the row. */
	public void drawSubElements(Activity activity, Screen screen, HashMap<Integer, WeakReference<View>> map)
			throws MustacheException, IOException {
		// Cleared first, so drawing again does not leave the old sub views beside the new ones.
		layout.removeAllViews();
		for (com.selririx.mvf.parser.View view : getSubViews()) {
			addDetached(layout, ((BaseView) view).draw(activity, screen, map));
		}
		// Runs only after every sub view is in the layout.
		invalidateSize(activity);
	}

	/** Whether the row is within the screenHeight pixels from scrollY. */
	public boolean isCellVisible(int scrollY, int screenHeight) {
		// Both edges are inclusive. With scrollY 200 and screenHeight 800, a row from top 950 to
		// bottom 1100 is visible because 950 ≤ 1000. A row whose bottom is 199 is not. A row not
		// yet created is never visible.
		return layout != null && layout.getBottom() >= scrollY && layout.getTop() <= scrollY + screenHeight;
	}

	/** Draws the row as the first of its table. */
	public void drawTopBackground(Activity activity) {
	}

	/** Draws the row as one between others. */
	public void drawSimpleBackground(Activity activity) {
	}

	@Override
	public void populateAndroidView(Activity activity, Context context, Screen screen, View parentView)
			throws IOException, MustacheException {
		// The context is stored on the row itself. Only sub views that are IListHandler receive
		// it; the others keep what they drew.
		setContext(context);
		for (com.selririx.mvf.parser.View view : getSubViews()) {
			if (view instanceof IListHandler) {
				((IListHandler) view).populateAndroidView(activity, context, screen, parentView);
			}
		}
	}

	@Override
	public BaseTableStyle getTableStyle() {
		// The parent must be an ITableElement or the cast throws ClassCastException. The same
		// holds for every forwarding method below, so the state lives in the parent.
		return ((ITableElement) getParent()).getTableStyle();
	}

	@Override
	public boolean isContainsSameTypeCells() {
		return ((ITableElement) getParent()).isContainsSameTypeCells();
	}

	@Override
	public ITableElement getFirstElement() {
		return ((ITableElement) getParent()).getFirstElement();
	}

	@Override
	public void setFirstElement(ITableElement newElement) {
		((ITableElement) getParent()).setFirstElement(newElement);
	}

	@Override
	public ITableElement getLastElement() {
		return ((ITableElement) getParent()).getLastElement();
	}

	@Override
	public void setLastElement(ITableElement newElement) {
		((ITableElement) getParent()).setLastElement(newElement);
	}

	@Override
	public int getLastElementPositionY() {
		return ((ITableElement) getParent()).getLastElementPositionY();
	}

	@Override
	public void putLastElementHeight(int height, Boolean firstClear) {
		((ITableElement) getParent()).putLastElementHeight(height, firstClear);
	}

	@Override
	protected String[] setAttributeArray() {
		return null;
	}
}
