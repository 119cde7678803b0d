/*
 * Base of every drawable element. draw creates the element's Android view, registers it by
 * hashCode in a view map and applies its commands. It then draws the sub views into that view when
 * the view is a ViewGroup. Attribute text arrives through setAttribute: common names fill fields
 * by reflection, and flexible names set flags in flexibleMap. Placement goes through Utility,
 * which is given this element, its parent and those flags. The int fields hold computed sizes and
 * margins until resetLayoutData clears them for the whole subtree. Width and height queries fall
 * back to the parent and finally to the display or the screen.
 */
package com.selririx.mvf.parser.beans.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.parser.Command;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.beans.BaseScreenElement;
import com.selririx.mvf.utility.Utility;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * An element that draws an Android view, placed by the expressions of its x, y, width and height
 * (see MathParser) within its parent view, or within the screen at the top.
 */
public abstract class BaseView extends BaseScreenElement implements com.selririx.mvf.parser.View {

	/** The attributes that every view takes besides those of setAttributeArray(). */
	private static final List<String> COMMON_ATTRIBUTES = Arrays.asList("x", "y", "width", "height",
			"hidden", "needSizeToFit", "needSizeHeightToFit", "needSizeWidthToFit", "onTextChangeDelay");

	/** Sizes and margins computed once and kept, unless the attribute of that name is true. */
	private static final List<String> FLEXIBLE_ATTRIBUTES = Arrays.asList("flexibleHeight",
			"flexibleWidth", "flexibleLeftMargin", "flexibleRightMargin", "flexibleTopMargin",
			"flexibleBottomMargin");

	/**
	 * Raw attribute text that setField fills by name, so each field name must match an entry of
	 * COMMON_ATTRIBUTES exactly.
	 */
	protected String x;
	protected String y;
	protected String width;
	protected String height;
	protected String hidden;
	protected String needSizeToFit;
	protected String needSizeHeightToFit;
	protected String needSizeWidthToFit;
	/**
	 * Private but listed in COMMON_ATTRIBUTES, so it is filled through setField on BaseView.class
	 * like the protected fields.
	 */
	private String onTextChangeDelay;

	/** The view drawn last. */
	protected View currentView;

	private Activity activity;
	private Context context;
	/**
	 * Every flexible name starts as false in the constructor, so a lookup of a known name never
	 * gives null.
	 */
	private HashMap<String, Boolean> flexibleMap = new HashMap<String, Boolean>();
	/**
	 * -1 means not set; getViewWidth uses only values above zero.
	 */
	private int viewWidth = -1;
	/**
	 * -1 marks a size or margin not computed yet; resetLayoutData puts these five back to -1.
	 */
	private int flexibleHeightInt = -1;
	private int flexibleWidthInt = -1;
	private int bottomMarginInt = -1;
	private int rightMarginInt = -1;
	private int topMarginInt = -1;
	private int xPosition;

	public BaseView() {
		for (String name : FLEXIBLE_ATTRIBUTES) {
			flexibleMap.put(name, false);
		}
	}

	/** Creates the view of this element, filled and sized. */
	protected abstract View createView(Activity activity, Screen screen)
			throws MustacheException, IOException;

	/** Fills and sizes the view of this element. */
	public abstract void initViewContent(Activity activity, Screen screen)
			throws MustacheException, IOException;

	@Override
	protected void setAttribute(String name, String value) {
		// The base class sees every attribute first; the lists below choose what this class keeps
		// as well.
		super.setAttribute(name, value);
		if (COMMON_ATTRIBUTES.contains(name)) {
			// setField is given BaseView.class, so the field must be declared here, not in a
			// subclass.
			setField(BaseView.class, name, value);
		} else if (FLEXIBLE_ATTRIBUTES.contains(name)) {
			// The flag is stored as isTrue gives it, so any other value sets it to false rather
			// than leaving it out.
			flexibleMap.put(name, isTrue(value));
		}
	}

	/** Draws this element and its sub views. */
	public View draw(Activity activity, Screen screen, HashMap<Integer, WeakReference<View>> map)
			throws MustacheException, IOException {
		// The element is drawn before its sub views, because drawSubElements adds them into
		// currentView.
		drawCurrentElement(activity, screen, map);
		drawSubElements(activity, screen);
		return currentView;
	}

	/**
	 * Draws this element without its sub views, then applies its commands to the view.
	 */
	protected View drawCurrentElement(Activity activity, Screen screen,
			HashMap<Integer, WeakReference<View>> viewHandlesMap) throws MustacheException, IOException {
		this.activity = activity;
		// createView also fills and sizes the view, so the commands below see it complete.
		currentView = createView(activity, screen);
		// This is the key BaseScreen.applyBackButton looks up; a later draw of the same element
		// replaces the entry.
		viewHandlesMap.put(hashCode(), new WeakReference<View>(currentView));
		// Commands run before the sub views exist, so the view they receive has no children yet.
		for (Command command : getCommands()) {
			command.applyTo(currentView, activity, screen);
		}
		return currentView;
	}

	/** Draws the sub views into the view of this element. */
	public void drawSubElements(Activity activity, Screen screen) throws MustacheException, IOException {
		// A view that is not a ViewGroup stays without children, even when the element has sub
		// views.
		if (currentView instanceof ViewGroup) {
			for (com.selririx.mvf.parser.View view : getSubViews()) {
				addDetached((ViewGroup) currentView,
						((BaseView) view).draw(activity, screen, screen.getHashToViewHandler()));
			}
		}
	}

	/** Adds view to group, taking it out of the group it was drawn in before. */
	public static void addDetached(ViewGroup group, View view) {
		// A view already in a group would make addView throw IllegalStateException, so it is
		// detached first.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		group.addView(view);
	}

	/** Sizes the drawn view and the sub views again. */
	@Override
	public void invalidateSize(Activity activity) {
		super.invalidateSize(activity);
		// An element that was never drawn has no view, so only the base class's work runs for it.
		if (currentView != null) {
			setViewSize(activity, currentView);
		}
	}

	/** Sizes and places view by the x, y, width and height of this element. */
	protected void setViewSize(Activity activity, View view) {
		new Utility(activity).setViewSize(activity, this, getParent(), view, width, height, x, y,
				flexibleMap, needSizeToFit, getClass().getSimpleName(), false);
	}

	/** A view sized to fit wraps its content in that direction. */
	public void applySizeToFeet(View innerView) {
		// Nothing changes when the view has no layout params yet.
		ViewGroup.LayoutParams params = innerView.getLayoutParams();
		if (params != null) {
			if (isSizeHeightToFit()) {
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			if (isSizeWidthToFit()) {
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			innerView.setLayoutParams(params);
		}
	}

	public boolean isSizeHeightToFit() {
		// Only null is tested, so any value counts, even needSizeToFit="false".
		return needSizeHeightToFit != null || needSizeToFit != null;
	}

	public boolean isSizeWidthToFit() {
		return needSizeWidthToFit != null || needSizeToFit != null;
	}

	/** The width this element takes in a navigation bar, -1 when it takes the width it is given. */
	public int getWidthForNaviBar(Activity activity) {
		return -1;
	}

	/** The top and bottom padding of the parent's view. */
	protected int getParentsPadding() {
		// Gives 0 when the parent is not a view, or has not drawn its view yet.
		if (getParent() instanceof BaseView && ((BaseView) getParent()).currentView != null) {
			View parentView = ((BaseView) getParent()).currentView;
			return parentView.getPaddingTop() + parentView.getPaddingBottom();
		}
		return 0;
	}

	/** The width of this view in pixels: as laid out, else as its parent's or the display's. */
	public int getViewWidth() {
		ViewGroup.LayoutParams params = currentView != null ? currentView.getLayoutParams() : null;
		// The width set through setViewWidth comes first, then the laid-out width, then the
		// parent's, then the display's. For example, MATCH_PARENT (-1) fails the > 0 test and
		// falls back to the parent.
		if (viewWidth > 0) {
			return viewWidth;
		} else if (params != null && params.width > 0) {
			return params.width;
		} else if (getParent() instanceof BaseView) {
			return ((BaseView) getParent()).getViewWidth();
		}
		// Uses the activity stored by the last drawCurrentElement.
		return new Utility(activity).getDisplayWidth(activity);
	}

	/** The height of this view in pixels: as laid out, else as its parent's or the screen's. */
	public int getViewHeight() {
		ViewGroup.LayoutParams params = currentView != null ? currentView.getLayoutParams() : null;
		// Unlike the width there is no override field, and the last fallback is the screen height
		// that the root reports.
		if (params != null && params.height > 0) {
			return params.height;
		} else if (getParent() instanceof BaseView) {
			return ((BaseView) getParent()).getViewHeight();
		}
		return getRoot().getScreenHeight();
	}

	public void setViewWidth(int viewWidth) {
		this.viewWidth = viewWidth;
	}

	/** The values of the row this element shows, then those of its parents. */
	@Override
	public Context getContext(Screen screen) throws MustacheException, IOException {
		// Without a row context, the element uses exactly its parent's context.
		return context != null ? context.join(super.getContext(screen)) : super.getContext(screen);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/** A copy with its own sub elements, not yet drawn. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		BaseView copy = (BaseView) super.clone();
		// flexibleMap is copied, not shared, so setting a flag on the copy leaves the original
		// unchanged.
		copy.currentView = null;
		copy.flexibleMap = new HashMap<String, Boolean>(flexibleMap);
		return copy;
	}

	/** Forgets the sizes and margins computed, here and in the sub views. */
	public void resetLayoutData() {
		// Only these five computed values are cleared; viewWidth and xPosition keep theirs.
		flexibleHeightInt = -1;
		flexibleWidthInt = -1;
		bottomMarginInt = -1;
		rightMarginInt = -1;
		topMarginInt = -1;
		for (com.selririx.mvf.parser.View view : getSubViews()) {
			((BaseView) view).resetLayoutData();
		}
	}

	/** Called after the text of this element changed; a view that holds data reads it here. */
	public void initializeElementData(Screen screen) {
	}

	/** The milliseconds that onTextChanged waits after the last change. */
	public Long getOnTextChangeDelay() {
		// Trimmed, so " 300 " gives 300 ms, and no attribute gives 0; text that is not a whole
		// number makes valueOf throw NumberFormatException.
		return onTextChangeDelay != null ? Long.valueOf(onTextChangeDelay.trim()) : 0L;
	}

	public boolean hasChild() {
		return !getSubViews().isEmpty();
	}

	/** The data set name this element shows; nothing reads it. */
	protected void setProvider(String provider) {
	}

	/** A view in a rightItem takes its place, whatever its own position. */
	public void setIgnoreAttr(boolean ignoreAttr) {
		// false leaves x and y as they are; once cleared, they are not restored.
		if (ignoreAttr) {
			x = null;
			y = null;
		}
	}

	public String getHidden() {
		return hidden;
	}

	public String getHeight() {
		return height;
	}

	public HashMap<String, Boolean> getFlexibleMap() {
		return flexibleMap;
	}

	public int getFlexibleHeightInt() {
		return flexibleHeightInt;
	}

	public void setFlexibleHeightInt(int flexibleHeightInt) {
		this.flexibleHeightInt = flexibleHeightInt;
	}

	public int getFlexibleWidthInt() {
		return flexibleWidthInt;
	}

	public void setFlexibleWidthInt(int flexibleWidthInt) {
		this.flexibleWidthInt = flexibleWidthInt;
	}

	public int getBottomMarginInt() {
		return bottomMarginInt;
	}

	public void setBottomMarginInt(int bottomMarginInt) {
		this.bottomMarginInt = bottomMarginInt;
	}

	public int getRightMarginInt() {
		return rightMarginInt;
	}

	public void setRightMarginInt(int rightMarginInt) {
		this.rightMarginInt = rightMarginInt;
	}

	/** The left margin that Utility computes; nothing reads it. */
	public void setLeftMarginInt(int leftMarginInt) {
	}

	public int getTopMarginInt() {
		return topMarginInt;
	}

	public void setTopMarginInt(int topMarginInt) {
		this.topMarginInt = topMarginInt;
	}

	public int getXPosition() {
		return xPosition;
	}

	public void setXPosition(int xPosition) {
		this.xPosition = xPosition;
	}
}
