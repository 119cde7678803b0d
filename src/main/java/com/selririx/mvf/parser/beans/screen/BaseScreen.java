/*
 * Holds a parsed screen and the Android views drawn for it. applyToRootView starts things off: it
 * posts a task that calls invalidate and then runs the screen's own commands against the root
 * view. invalidate resets the data sets, clears the root view and the map of drawn views, draws
 * each sub view and then resizes everything. The map of drawn views, keyed by element hashCode,
 * lets applyBackButton click the real bar button. Tabs are kept apart from the other elements, and
 * the source file's timestamp decides whether the screen must be parsed again.
 */
package com.selririx.mvf.parser.beans.screen;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.caldavik.jmustache.Context;
import com.selririx.mvf.parser.Command;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.ScreenElement;
import com.selririx.mvf.parser.View;
import com.selririx.mvf.parser.beans.BaseScreenElement;
import com.selririx.mvf.parser.beans.view.Bar;
import com.selririx.mvf.parser.beans.view.BaseView;
import com.selririx.mvf.parser.beans.view.button;
import com.selririx.mvf.parser.beans.view.leftItem;
import com.selririx.mvf.parser.beans.view.tab;
import com.selririx.mvf.utility.Utility;
import com.selririx.mvf.viewcomponents.SimpleMvfActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The root element of a screen file. Its views are drawn into the root view of the activity, and
 * its data sets are in every element's context.
 */
public class BaseScreen extends BaseScreenElement implements Screen {

	public static final String TAB_BAR_HIDDEN_ATTR = "tabBarHidden";

	private final String[] attributArray = { TAB_BAR_HIDDEN_ATTR };

	/**
	 * Raw attribute text; isTabBarHidden passes it to isTrue.
	 */
	private String tabBarHidden;
	private Activity activity;
	private ViewGroup rootView;
	/**
	 * Built on the first getContext and then kept, so every caller shares one context over the
	 * local data sets.
	 */
	private Context context;
	private ListView cellSequenceList;
	private ArrayList<tab> tabButtons = new ArrayList<tab>();
	private File file;
	private long fileModified;
	/**
	 * Maps an element's hashCode to the view it drew; BaseView.drawCurrentElement fills it and
	 * invalidate clears it. The references are weak, so removed views can be collected.
	 */
	private HashMap<Integer, WeakReference<android.view.View>> hashToView = new HashMap<Integer, WeakReference<android.view.View>>();

	@Override
	public void addScreenElement(String name, ScreenElement object, int type) {
		// Tabs go only into tabButtons and do not reach the base element list.
		if (object instanceof tab) {
			tabButtons.add((tab) object);
		} else {
			super.addScreenElement(name, object, type);
		}
	}

	/**
	 * Drawing waits for vg to be laid out, and for the activity to hold this screen. The commands
	 * that the screen holds itself run once, after it is drawn. A tap on the screen outside its
	 * fields and buttons hides the keyboard.
	 */
	@Override
	public void applyToRootView(final Activity activity, ViewGroup vg) {
		// Stored because getScreenHeight needs an activity and may be called before invalidate
		// runs.
		this.activity = activity;
		rootView = vg;
		// The cast means a tap on the root view requires the activity to be a SimpleMvfActivity.
		rootView.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				((SimpleMvfActivity) activity).hideKeyboard();
			}
		});
		rootView.post(new Runnable() {
			@Override
			public void run() {
				invalidate(activity);
				// A failing command is rethrown unchecked, which also stops the commands after it.
				try {
					// Screen-level commands get the root view as their target view.
					for (Command command : getCommands()) {
						command.applyTo(rootView, activity, BaseScreen.this);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	@Override
	public void invalidate(Activity activity) {
		this.activity = activity;
		resetDataSets();
		// Old views and their handles are cleared before drawing, so each element registers only
		// the view it draws now.
		rootView.removeAllViews();
		hashToView.clear();
		try {
			for (View view : getSubViews()) {
				// addDetached moves a view that still has a parent; a plain addView would throw
				// IllegalStateException for it.
				BaseView.addDetached(rootView, ((BaseView) view).draw(activity, this, hashToView));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Sizing comes after every view exists, since a view's size can fall back to its parent's
		// view.
		invalidateElementsSize(activity);
		if (activity instanceof SimpleMvfActivity) {
			((SimpleMvfActivity) activity).drawFinished();
		}
	}

	@Override
	public Context getContext() {
		if (context == null) {
			context = new DataSetContext(getLocalDataSet(), this);
		}
		return context;
	}

	@Override
	public Context getContext(Screen screen) {
		return getContext();
	}

	@Override
	public Screen getRoot() {
		return this;
	}

	@Override
	public void resetDataFlag() {
		resetDataSets();
	}

	@Override
	public HashMap<Integer, WeakReference<android.view.View>> getHashToViewHandler() {
		return hashToView;
	}

	@Override
	public int getScreenHeight() {
		// Needs the activity stored by applyToRootView or invalidate.
		return new Utility(activity).getDisplayHeight();
	}

	@Override
	public int getComponentLayoutHeight() {
		// Gives 0 before applyToRootView has set the root view, and also until the view has been
		// laid out.
		return rootView != null ? rootView.getHeight() : 0;
	}

	@Override
	public void resetComponentLayoutData() {
		for (View view : getSubViews()) {
			((BaseView) view).resetLayoutData();
		}
	}

	@Override
	public void invalidateElementsSize(Activity activity) {
		invalidateSize(activity);
	}

	/** The file the screen was read from, as it was then. */
	public void setFile(File file) {
		this.file = file;
		// file must not be null here, since its timestamp is read at once.
		fileModified = file.lastModified();
	}

	/** The screen is read again when its file has changed since, e.g. by a sync; not when it is gone. */
	@Override
	public boolean isNeedToParce() {
		return file != null && file.exists() && file.lastModified() != fileModified;
	}

	@Override
	public ArrayList<tab> getTabButtons() {
		return tabButtons;
	}

	@Override
	public boolean isTabBarHidden() {
		return isTrue(tabBarHidden);
	}

	/**
	 * Back does what the button in the leftItem of the screen's bar does on a click; a screen
	 * without such a button, or whose button has no onClick, leaves back to the activity.
	 */
	@Override
	public boolean applyBackButton() {
		for (View bar : getSubViews()) {
			if (bar instanceof Bar) {
				for (View item : ((Bar) bar).getSubViews()) {
					if (item instanceof leftItem) {
						for (View back : ((leftItem) item).getSubViews()) {
							// Looks up the same hashCode key that BaseView stores the drawn view
							// under; an element never drawn, or a view already collected, is
							// skipped.
							WeakReference<android.view.View> drawn = hashToView.get(back.hashCode());
							if (back instanceof button && drawn != null && drawn.get() != null) {
								// performClick's result, true when a click listener ran, tells the
								// caller whether back was handled.
								return drawn.get().performClick();
							}
						}
					}
				}
			}
		}
		return false;
	}

	public ListView getCellSequenceList() {
		return cellSequenceList;
	}

	public void setCellSequenceList(ListView cellSequenceList) {
		this.cellSequenceList = cellSequenceList;
	}

	@Override
	protected String[] setAttributeArray() {
		return attributArray;
	}
}
