/*
 * Shared base of the elements of a screen file. Attributes reach fields by reflection, children
 * are kept in three collections by type, and lookups such as getContext and getDataSet climb the
 * parent chain to the screen. Each element's template context is its own data sets joined in front
 * of its parent's, so inner names hide outer ones. clone copies the whole subtree, so a copy can
 * be changed without touching the original.
 */
package com.selririx.mvf.parser.beans;

import android.app.Activity;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.parser.Command;
import com.selririx.mvf.parser.DataSet;
import com.selririx.mvf.parser.MustacheTemplateEngine;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.ScreenElement;
import com.selririx.mvf.parser.View;

import org.xml.sax.Attributes;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of a screen file. Its attributes are set on the fields that setAttributeArray()
 * names; its text is its content; its children are its commands, views and data sets.
 */
public abstract class BaseScreenElement implements ScreenElement, Cloneable {

	public static final String ID_ATTR = "id";

	/**
	 * Filled from the "id" attribute whether or not setAttributeArray lists it.
	 */
	private String id;
	private String content;
	private ScreenElement parent;
	private Screen root;
	private List<Command> commands = new ArrayList<Command>();
	private List<View> subViews = new ArrayList<View>();
	/**
	 * Keyed by data set name; a second data set with the same name replaces the first.
	 */
	private Map<String, DataSet> localDataSet = new HashMap<String, DataSet>();

	/** The names of the attributes set on the fields of the same name. */
	protected abstract String[] setAttributeArray();

	public void setAttributes(Attributes attributes) {
		for (int i = 0; i < attributes.getLength(); i++) {
			setAttribute(attributes.getQName(i), attributes.getValue(i));
		}
	}

	protected void setAttribute(String name, String value) {
		if (ID_ATTR.equals(name)) {
			id = value;
		}
		// Any other attribute is applied only when listed, and unlisted ones are ignored.
		String[] names = setAttributeArray();
		if (names != null && Arrays.asList(names).contains(name)) {
			setField(getClass(), name, value);
		}
	}

	/**
	 * Sets the String field name of the nearest class from "from" up that declares it.
	 */
	protected void setField(Class<?> from, String name, String value) {
		// Walks up the superclasses, so a private field of a base class is found and the nearest
		// declaration wins; the field must be a String, and when no class declares it nothing is
		// set.
		for (Class<?> c = from; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				field.set(this, value);
				return;
			} catch (NoSuchFieldException e) {
				// declared higher up
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** "1" and "true" are true. */
	protected static boolean isTrue(String value) {
		// For example "1", "TRUE" and "true" are true, while "yes", "0" and null are false.
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	// type: 2 - command, 1 - view, 0 - data set
	@Override
	public void addScreenElement(String name, ScreenElement object, int type) {
		// Any other type is ignored; the object must implement the interface of its type or the
		// cast fails.
		if (type == 2) {
			commands.add((Command) object);
		} else if (type == 1) {
			subViews.add((View) object);
		} else if (type == 0) {
			localDataSet.put(name, (DataSet) object);
		}
	}

	/** The children are copied too, with the copy as their parent. */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// super.clone is shallow: id, content, root and parent are shared with the original, which
		// is why the lists are rebuilt below.
		BaseScreenElement copy = (BaseScreenElement) super.clone();
		copy.commands = new ArrayList<Command>();
		for (Command command : commands) {
			copy.commands.add((Command) copy.adopt(command));
		}
		copy.subViews = new ArrayList<View>();
		for (View view : subViews) {
			copy.subViews.add((View) copy.adopt(view));
		}
		copy.localDataSet = new HashMap<String, DataSet>();
		for (Map.Entry<String, DataSet> entry : localDataSet.entrySet()) {
			copy.localDataSet.put(entry.getKey(), (DataSet) copy.adopt(entry.getValue()));
		}
		return copy;
	}

	private ScreenElement adopt(ScreenElement child) throws CloneNotSupportedException {
		// Recurses through the child's own clone, so the whole subtree is copied; the child must
		// be a BaseScreenElement.
		BaseScreenElement copy = (BaseScreenElement) ((BaseScreenElement) child).clone();
		copy.parent = this;
		return copy;
	}

	@Override
	public ScreenElement getParent() {
		return parent;
	}

	@Override
	public void setParent(ScreenElement parent) {
		this.parent = parent;
	}

	@Override
	public Screen getRoot() {
		return root;
	}

	@Override
	public void setRoot(Screen root) {
		this.root = root;
	}

	@Override
	public String getID() {
		return id;
	}

	public List<Command> getCommands() {
		return commands;
	}

	public List<View> getSubViews() {
		return subViews;
	}

	public void setSubViewsList(ArrayList<View> subViews) {
		this.subViews = subViews;
	}

	public Map<String, DataSet> getLocalDataSet() {
		return localDataSet;
	}

	/**
	 * The parent's values (the screen's at the top) behind the data sets declared here.
	 */
	@Override
	public Context getContext(Screen screen) throws MustacheException, IOException {
		Context context = parent != null ? parent.getContext(screen) : screen.getContext();
		// A new DataSetContext is built on each call, so values added to it last only as long as
		// that context; with no local data sets, additions go to the parent's context. When a name
		// is declared both here and in a parent, the local rows win.
		return localDataSet.isEmpty() ? context : new DataSetContext(localDataSet, screen).join(context);
	}

	/** The data set of that name declared here, in a parent or in the screen; else null. */
	protected DataSet getDataSet(String name, Screen screen) {
		// Starts with this element and then climbs; the screen must be a BaseScreenElement for the
		// final fallback.
		for (ScreenElement element = this; element != null; element = element.getParent()) {
			if (element instanceof BaseScreenElement
					&& ((BaseScreenElement) element).localDataSet.containsKey(name)) {
				return ((BaseScreenElement) element).localDataSet.get(name);
			}
		}
		return ((BaseScreenElement) screen).localDataSet.get(name);
	}

	/** The data sets declared here read the database again when next asked. */
	protected void clearLocalDatasets() {
		for (DataSet dataSet : localDataSet.values()) {
			dataSet.resetData();
		}
	}

	/** Makes every data set of this element and of its children read the database again. */
	public void resetDataSets() {
		// Recurses down through commands and views, which must all be BaseScreenElements; parents
		// are not reset.
		clearLocalDatasets();
		for (Command command : commands) {
			((BaseScreenElement) command).resetDataSets();
		}
		for (View view : subViews) {
			((BaseScreenElement) view).resetDataSets();
		}
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public String getContent(Screen screen) throws MustacheException, IOException {
		// Rendered again on every call; null content gives null.
		return getMustacheTemplateEngineResult(content, getContext(screen));
	}

	@Override
	public void setElementContent(String content) {
		this.content = content;
	}

	/** A null template gives null. */
	protected String getMustacheTemplateEngineResult(String template, Context context)
			throws MustacheException {
		return template == null ? null
				: MustacheTemplateEngine.getInstance().render(template, context);
	}

	@Override
	public void setListOfSequences(View view) {
		// Forwarded up until an element overrides it; at the top the call ends.
		if (parent != null) {
			parent.setListOfSequences(view);
		}
	}

	/** A click inside this element: the elements that hold it are told too. */
	public void defaultClickAction() {
		// Climbs through each parent to the top; an override that does not call super stops the
		// notice there.
		if (parent instanceof BaseScreenElement) {
			((BaseScreenElement) parent).defaultClickAction();
		}
	}

	@Override
	public void invalidateSize(Activity activity) {
		// Only views are resized; commands are skipped.
		for (View view : subViews) {
			view.invalidateSize(activity);
		}
	}

	/**
	 * Values added here, then the rows of the data sets by name.
	 */
	protected static class DataSetContext extends Context {

		private final Map<String, Object> values = new HashMap<String, Object>();
		private final Map<String, DataSet> dataSets;
		private final Screen screen;

		public DataSetContext(Map<String, DataSet> dataSets, Screen screen) {
			this.dataSets = dataSets;
			this.screen = screen;
		}

		@Override
		public Object getValue(String name) {
			// An added value hides the data set of the same name; a name found in neither gives
			// null, so a join moves on to the next context.
			Object value = values.get(name);
			DataSet dataSet = dataSets.get(name);
			if (value == null && dataSet != null) {
				try {
					// The data set is asked on every lookup, so any caching is its own; checked
					// exceptions are wrapped because Context.getValue cannot throw them.
					value = dataSet.getResultAsCollection(screen);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			return value;
		}

		@Override
		public void addValue(String name, Object value) {
			values.put(name, value);
		}
	}
}
