/*
 * Converts layout expressions from parsed screen descriptions into pixel positions and sizes for
 * Android views, and bundles device, file, dialog, drawable and subscription-preference helpers.
 * Layout runs from setViewSize, getViewWidth or getViewHeight up the parent chain to the nearest
 * BaseView, then through getXPosition or getYPosition before getWidthLayoutParam or
 * getHeightLayoutParam, because the size steps need the computed offset to derive right and bottom
 * margins. Each step evaluates its expression through calculatePixilPosition. The position and
 * size steps write margins and fixed sizes back onto the BaseView, and several keep the first
 * value they store, with -1 marking unset, so call order changes results. Instance methods rely on
 * the activity and display captured by the constructor, while static members need only a passed
 * context.
 */
package com.selririx.mvf.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout.LayoutParams;

import com.subscription.app.util.SubscriptionInfo;
import com.selririx.mvf.R;
import com.selririx.mvf.parser.ScreenElement;
import com.selririx.mvf.parser.beans.view.Bar;
import com.selririx.mvf.parser.beans.view.BaseView;
import com.selririx.mvf.viewcomponents.SimpleMvfActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Utility {
	private static final String OK_BUTTON = "Ok";
	private static final String MVXML_ENDING = ".mvxml";
	private static final String ERROR_TITLE = "Error";
	private static final String ERROR_MSG = "Can't parse census screen. Please resync.";
	/**
	 * Filled only by getPhoneState and shared by every caller; reads 0 until that method has run.
	 */
	public static int PHONE_TYPE;
	public static int SIM_STATE;

	/**
	 * The densityDpi of an extra-high density screen.
	 */
	public static final int DENSITY_XHIGH = 320;

	/**
	 * Min SDK version for HoneyComb.
	 */
	public static final int HONEYCOMB = 11;
    
    /**
     * Name of the private preferences file holding the fields written by saveSubscriptionInfo,
     * read by getSubscriptionInfo and emptied by clearSubscriptionInfo.
     */
    private final String SUBSCRIPTION_INFO = "subsciption_info";
    
	/**
	 * Maps a screen density in dpi to an icon edge size; a density not listed here has no entry,
	 * so a lookup returns null.
	 */
	private static Map<Integer, Integer> iconSizes = new HashMap<Integer, Integer>();
	static {
		iconSizes.put(DisplayMetrics.DENSITY_LOW, 24);
		iconSizes.put(DisplayMetrics.DENSITY_MEDIUM, 32);
		iconSizes.put(DisplayMetrics.DENSITY_HIGH, 48);
		iconSizes.put(DENSITY_XHIGH, 72);
	}

	public static int calculatePixilPosition(Activity activity,
			int containerValue, String expression) {

		// MathParser evaluates the expression against the container dimension; the cast below
		// truncates toward zero, so 123.9 becomes 123 and -0.5 becomes 0.
		double result = MathParser.getInstance(activity).calculate(expression, containerValue);

		int positionX = (int) result;
		Log.i("Utility", expression + " = " + positionX + " physical pixels");

		return positionX;
	}

	public static Account[] getAccounts(Context c) {
		return AccountManager.get(c).getAccounts();
	}

	/**
	 * Builds the dialog without showing it; the Ok button dismisses it and, when the context is an
	 * Activity, also finishes that activity so the screen that failed to load is closed.
	 */
	private static AlertDialog getFileAccessErrorDialog(final Context c) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);

		alertDialogBuilder.setPositiveButton(OK_BUTTON,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						if (c instanceof Activity) {
							((Activity) c).finish();
						}
					}
				});
		alertDialogBuilder.setMessage(ERROR_MSG);
		alertDialogBuilder.setTitle(ERROR_TITLE);
		return alertDialogBuilder.create();
	}

	/** Return and set height */
	private int getHeightLayoutParam(BaseView topLevelView, BaseView view,
			int heightRoot, String heightAttribute, int viewTopY,
			HashMap<String, Boolean> isFlexible) {
		// Without a height attribute the parent BaseView's height is used; a result of 0, from no
		// parent or a computed zero, becomes WRAP_CONTENT.
		int viewHeight = 0;

		if (heightAttribute != null) {
			viewHeight = getHeightElement(activity, view, heightRoot,
					heightAttribute, viewTopY, isFlexible);
		} else if (topLevelView != null) {
			viewHeight = topLevelView.getViewHeight();
		}

		if (viewHeight == 0) {
			viewHeight = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		Log.i("utility", "getHeightLayoutParam, height= " + heightAttribute
				+ ", viewHeight= " + viewHeight);

		return viewHeight;
	}

	/**
	 * Returns the shared static map itself, so a change made by one caller is seen by every later
	 * caller.
	 */
	public static Map<Integer, Integer> getIconSizes() {
		return iconSizes;
	}

	private ViewGroup.LayoutParams getLayout(ViewGroup.LayoutParams layoutParam,
			int viewWidth, int viewHeight, int viewLeftX, int viewTopY,
			Resources r) {
		ViewGroup.LayoutParams layout;
		// An existing params object is reused and changed in place, keeping its own type; only a
		// new object is created as RelativeLayout.LayoutParams.
		if (layoutParam == null) {
			layout = new LayoutParams(viewWidth, viewHeight);
		} else {
			layout = layoutParam;
		}
		layout.width = viewWidth;
		layout.height = viewHeight;

		// Only RelativeLayout params receive margins; other types get width and height alone.
		// COMPLEX_UNIT_PX conversion returns the value unchanged, so the margins are the pixel
		// offsets passed in.
		if (layout instanceof LayoutParams) {

			((LayoutParams) layout).leftMargin = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_PX, viewLeftX,
							r.getDisplayMetrics());
			((LayoutParams) layout).topMargin = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_PX, viewTopY,
							r.getDisplayMetrics());
		}
		return layout;
	}

	public static void getPhoneState(Context c) {
		TelephonyManager tManager = (TelephonyManager) c
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Results go into the static fields instead of being returned, so callers read PHONE_TYPE
		// and SIM_STATE after this call.
		PHONE_TYPE = tManager.getPhoneType();
		SIM_STATE = tManager.getSimState();
	}

	public static int getPxFromDip(Activity a, int dipSize) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipSize, a.getResources().getDisplayMetrics());
	}

	/**
	 * Calculates the layout width for a view. Without a width attribute the
	 * view fills its parent; a calculated width of zero means wrap content.
	 * 
	 * @return ViewWidth for the set layout.
	 */
	private int getWidthLayoutParam(BaseView topLevelView, BaseView view,
			int containerWidth, String widthAttribute, int viewLeftX,
			HashMap<String, Boolean> isFlexible) {
		// -1 equals ViewGroup.LayoutParams.MATCH_PARENT, which is how the missing-attribute case
		// ends up filling the parent.
		int viewWidth = -1;

		if (widthAttribute != null) {
			viewWidth = getWidthElement(activity, view, containerWidth,
					widthAttribute, viewLeftX, isFlexible);
		}

		if (viewWidth == 0) {
			viewWidth = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		return viewWidth;
	}

	public static void invokeMethod(String mvf_actions, String name,
			Activity activity) {

		try {
			// Loads the class by name, creates it through its public no-argument constructor,
			// looks up a public method of the given name taking exactly one Activity, and calls it
			// with the activity. Any exception from these steps, including one thrown by the
			// called method, is caught and dropped, so the caller gets no sign of the outcome.
			Class<?> actinsClass = Class.forName(mvf_actions);
			Object actinsInstance = actinsClass.newInstance();
			@SuppressWarnings("rawtypes")
			Class partypes[] = new Class[1];
			partypes[0] = Activity.class;

			Method meth = actinsInstance.getClass().getMethod(name, partypes);
			Object arglist[] = new Object[1];
			arglist[0] = activity;

			meth.invoke(actinsInstance, arglist);
		} catch (Exception e) {

		}
	}

	public static InputStream openInputStreamForFile(String filename,
			Context context) {
		// Stays null for a null or empty name and when both the asset and the file-system lookup
		// fail.
		InputStream is = null;
		if (filename != null && filename.length() != 0) {
			try {
				AssetManager am = context.getAssets();
				// Asset paths are relative, so a leading slash is removed first:
				// "/screens/a.mvxml" is opened as asset "screens/a.mvxml".
				if (filename.startsWith("/")) {
					filename = filename.substring(1, filename.length());
				}
				is = am.open(filename);
			} catch (IOException e) {
				// After an asset failure the name is made absolute again, so the same example is
				// then opened as the file "/screens/a.mvxml".
				if (!filename.startsWith("/")) {
					filename = File.separator + filename;
				}
				try {
					is = new FileInputStream(filename);
				} catch (FileNotFoundException ffe) {
					// Only screen description files ending in .mvxml show the error dialog; any
					// other missing file just yields null.
					if (filename.endsWith(MVXML_ENDING)) {
						Dialog errorDialog = getFileAccessErrorDialog(context);
						errorDialog.show();
					}
				}

			}
		}
		return is;

	}

    /**
     * Removes every key in the subscription preferences file; commit writes synchronously and
     * returns whether the write succeeded.
     */
    public boolean clearSubscriptionInfo() {
        SharedPreferences prefs = activity.getSharedPreferences(SUBSCRIPTION_INFO, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.clear();
        return editor.commit();
    }
    
	private Activity activity;

	/**
	 * Captures the default display for the width fallbacks in the layout methods and keeps the
	 * activity for preference, window and display-size lookups.
	 */
	public Utility(Activity activity) {
		this.display = ((WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		this.activity = activity;
	}

	public String getAppBuildInfo(Context context, int resId) {
		
        String versionName = "";
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (NameNotFoundException e) {
        	Log.e("ProjectUtility", "Package name not found!!!");
        }
        
		if (info != null) {
			versionName = info.versionName;
		}

		// The build word and the resource string are appended even when the package lookup failed,
		// so the result then starts with them alone; for example "1.2" plus " build " plus "45"
		// gives "1.2 build 45".
		versionName+= context.getString(R.string.build_word) + context.getString(resId);
		
    	return versionName;
    }

    public String getDeviceType() {
    	// Manufacturer and model are joined with no separator.
    	return android.os.Build.MANUFACTURER + android.os.Build.MODEL;
    }

	
	public int getDisplayHeight() {
		// Only SimpleMvfActivity supplies the display height; any other activity makes this throw,
		// and so too getHeightElement when the bottom margin is fixed and getViewHeight when there
		// is no BaseView parent.
		if (!(activity instanceof SimpleMvfActivity)) {
			throw new RuntimeException(
					"You can use getDisplayHeight only inside SimpleMvfActivity");
		}

		return ((SimpleMvfActivity) activity).getDisplayHeight();
	}

	/**
	 * Returns the display width of the given activity, which must be a
	 * SimpleMvfActivity.
	 */
	public int getDisplayWidth(Activity a) {

		if (!(a instanceof SimpleMvfActivity)) {
			throw new RuntimeException(
					"You can use getDisplayWidth only inside SimpleMvfActivity");
		}

		return ((SimpleMvfActivity) a).getDisplayWidth();
	}

	public String getFirmawareVersion() {
		return "v" + android.os.Build.VERSION.RELEASE;
	}

	public int getHeightElement(Activity a, BaseView container, int heightRoot,
			String height, int viewTopY, HashMap<String, Boolean> isFlexible) {
		// The height is always evaluated, but when it is not flexible the first value stored on
		// the container wins and later calls return that stored height. isFlexible must contain
		// both keys read here, since unboxing a missing entry throws NullPointerException.
		int calculatedHeight = calculatePixilPosition(a, heightRoot, height);
		int containerHeight = calculatedHeight;
		if (!((boolean) isFlexible.get("flexibleHeight"))) {
			if (container.getFlexibleHeightInt() == -1) {
				container.setFlexibleHeightInt(calculatedHeight);
			}

			containerHeight = container.getFlexibleHeightInt();
		}

		if (!((boolean) isFlexible.get("flexibleBottomMargin"))) {
			if (container.getBottomMarginInt() == -1) {
				// The bottom margin is the space left below the view on the full display: display
				// height 800, calculated height 300 and top 100 give 400. It is set once and not
				// recomputed here.
				container
						.setBottomMarginInt(getDisplayHeight()
								- (calculatedHeight + viewTopY));
			}
		}

		return containerHeight;
	}

	public Drawable getImgStyle(Activity activity, String iconName,
			int iconPath, HashMap<String, Integer> colorList, String itemColor,
			boolean isChange) {

		Drawable dwImg = null;

		// A colour name other than "blue" is looked up in colorList and applied; "blue", null or
		// isChange false fall through to the plain resource or the itemColor tint below.
		if (isChange) {
			if (!"blue".equals(iconName) && iconName != null) {
				dwImg = DrawUtility.changeImgColor(activity, iconPath,
						colorList.get(iconName));

			}
		}
		if (dwImg == null) {
			if (itemColor == null) {
				dwImg = activity.getResources().getDrawable(iconPath);
			} else {
				dwImg = DrawUtility
						.changeImgColor(activity, iconPath, itemColor);
			}
		}

		return dwImg;
	}

	private Display display;

	public int getStatusBarHeight() {
		// Computed up front as the fallback for a window that reports no top inset.
		int defaultSBHeight = MathParser.getPxFromDip(activity, 25);
		Rect r = new Rect();
		Window w = activity.getWindow();
		// The top of the visible frame is the height taken by the status bar; it can read 0 before
		// the window has been laid out.
		w.getDecorView().getWindowVisibleDisplayFrame(r);
		int statusBarheight = r.top;

		// Fall back to a default height when no positive value is reported
		if (statusBarheight <= 0) {
			statusBarheight = defaultSBHeight;
		}

		return statusBarheight;
	}

	public StateListDrawable getStyle(Activity a, String str, int id, int x,
			int y, HashMap<String, Integer> colorList, String itemColor) {
		Drawable s = null;

		if (null == s) {
			s = a.getResources().getDrawable(id);
		}

		// The selected and pressed states share one loaded drawable, while the default state gets
		// a separately loaded copy of the same resource.
		Drawable ns = a.getResources().getDrawable(id);

		StateListDrawable stateListDrawable = new StateListDrawable();

		stateListDrawable.addState(
				new int[] { android.R.attr.state_selected }, s);
		stateListDrawable
				.addState(new int[] { android.R.attr.state_pressed }, s);
		// The empty state set matches every state, so it is added last; StateListDrawable uses the
		// first entry that matches.
		stateListDrawable.addState(new int[] {}, ns);
		return stateListDrawable;
	}

	public SubscriptionInfo getSubscriptionInfo() {
        SharedPreferences prefs = activity.getSharedPreferences(SUBSCRIPTION_INFO, Context.MODE_PRIVATE);
        SubscriptionInfo info = new SubscriptionInfo();
        // Missing keys give an empty item id, time 0 and quantity 0, which is what
        // clearSubscriptionInfo leaves behind.
        info.itemID = prefs.getString("item_id", "");
        // Returns the number saveSubscriptionInfo stored after its division by 1000, without
        // scaling it back.
        info.purchaseTime = prefs.getLong("purchase_time", 0L);
        info.quantity = prefs.getInt("quantity", 0);
        return info;
	}

	public int getViewHeight(
			ScreenElement parentLayout,
			BaseView view,
			String height,
			String top,
			HashMap<String, Boolean> isFlexible) {
		
		ScreenElement tempParent = parentLayout;

		// go directly up the heirarchy until we get a BaseView
		while(tempParent != null && (!(tempParent instanceof BaseView))){
			tempParent = tempParent.getParent();
		}

		BaseView topLevelView = null;

		// tempParent is null when no BaseView ancestor exists; instanceof on null is false, so
		// topLevelView stays null.
		if (tempParent instanceof BaseView) {
			topLevelView = (BaseView) tempParent;
		}

		int topY = 0;
		int viewHeight = 0;

		// if we have a top parent, then use his height
		// otherwise use the display height
		int heightRoot;
		if (topLevelView != null) {
			heightRoot = topLevelView.getViewHeight();
		} else {
			heightRoot = getDisplayHeight();
		}

		// The top position is computed first, against the parent height or getDisplayHeight, and
		// may record the top margin on the view.
		topY = getYPosition(activity, view, heightRoot, top, isFlexible);

		if (topLevelView != null) {
			heightRoot = topLevelView.getViewHeight();
		} else {
			// For the size step the fallback is the default display's height rather than
			// getDisplayHeight.
			heightRoot = display.getHeight();
		}

		viewHeight = getHeightLayoutParam(topLevelView, view, heightRoot,
				height, topY, isFlexible);

		return viewHeight;
	}

	/**
	 * The main entrance that handles figuring out the correct width for the
	 * view before it's inflated.
	 * 
	 * 1.) Find that correct 'top' parent for the ScreenElement.
	 * 
	 * 2.) Calculate the estimated xPostion from its parent (top).
	 * 
	 * 3.) Calculate the estimated width from from its parent (top).
	 * 
	 */
	public int getViewWidth(
			com.selririx.mvf.parser.ScreenElement parentLayout,
			BaseView view,
			String width,
			String left,
			HashMap<String, Boolean> isFlexible) {

		ScreenElement tempParent = parentLayout;

		// go directly up the heirarchy until we get a BaseView
		while(tempParent != null && (!(tempParent instanceof BaseView))){
			tempParent = tempParent.getParent();
		}

		BaseView topLevelView = null;
		if (tempParent instanceof BaseView) {
			topLevelView = (BaseView) tempParent;
		}

		int viewWidth = 0;
		int viewLeftX = 0;

		int widthRoot = display.getWidth();

		if (topLevelView != null) {
			widthRoot = topLevelView.getViewWidth();
		}

		// The left position comes first because the width step needs viewLeftX to derive the right
		// margin.
		viewLeftX = getXPosition(activity, view, widthRoot, left, isFlexible);

		// now figure out the estimated width

		// if we have a top parent, then use his width
		// otherwise use the display width
		if (topLevelView != null) {
			widthRoot = topLevelView.getViewWidth();
		} else {
			widthRoot = display.getWidth();
		}

		viewWidth = getWidthLayoutParam(topLevelView, view, widthRoot, width,
				viewLeftX, isFlexible);

		return viewWidth;
	}

	public int getWidthElement(Activity a, BaseView container, int widthWindow,
			String width, int viewLeftX, HashMap<String, Boolean> isFlexible) {

		// The width is always evaluated; when it is not flexible, the first width stored on the
		// container is reused on later calls.
		int calculatedWidth = calculatePixilPosition(a, widthWindow, width);
		int containerWidth = calculatedWidth;

		if (!((boolean) isFlexible.get("flexibleWidth"))) {

			if (container.getFlexibleWidthInt() == -1) {
				container.setFlexibleWidthInt(calculatedWidth);
			}

			containerWidth = container.getFlexibleWidthInt();

		}

		if (!((boolean) isFlexible.get("flexibleRightMargin"))) {

			if (container.getRightMarginInt() == -1) {
				container
						.setRightMarginInt(getDisplayWidth(a)
								- (calculatedWidth + viewLeftX));
			}

			// With display width 480, calculated width 200 and left 40, the right margin becomes
			// 480-(200+40)=240, x becomes 480-200-240=40 and width 480-40-240=200. If a width of
			// 150 was stored earlier, x becomes 90 and width stays 150, keeping the right edge in
			// place.
			container.setXPosition(getDisplayWidth(a) - containerWidth
					- container.getRightMarginInt());

			containerWidth = getDisplayWidth(a) - container.getXPosition()
					- container.getRightMarginInt();

		}

		return containerWidth;
	}

	public int getXPosition(Activity a, BaseView container, int widthWindow,
			String left, HashMap<String, Boolean> isFlexible) {
		int xPostion = calculatePixilPosition(a, widthWindow, left);

		// Unlike the top margin, the left margin is overwritten on every call when it is not
		// flexible.
		if (!((boolean) isFlexible.get("flexibleLeftMargin"))) {
			container.setLeftMarginInt(xPostion);

		}
		return xPostion;
	}

	public int getYPosition(Activity a, BaseView container,
			int heightWindow, String top, HashMap<String, Boolean> isFlexible) {
		int yPostion = calculatePixilPosition(a, heightWindow, top);

		if (!((boolean) isFlexible.get("flexibleTopMargin"))) {

			// -1 marks an unset margin; once set, later calls return the stored margin, so a view
			// keeps its first top position.
			if (container.getTopMarginInt() == -1) {
				container.setTopMarginInt(yPostion);
			} else {
				// keep the top margin that was already set
				yPostion = container.getTopMarginInt();
			}
		}

		return yPostion;
	}

	public boolean saveSubscriptionInfo(String itemID, long purchaseTime, int quantity) {
        SharedPreferences prefs = activity.getSharedPreferences(SUBSCRIPTION_INFO, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putInt("quantity", quantity);
        // Integer division: 1234567 is stored as 1234. commit returns whether the write succeeded.
        editor.putLong("purchase_time", purchaseTime / 1000);
        editor.putString("item_id", itemID);
        return editor.commit();
    }

	public void setCellStyle(Activity a, String str, int id, int x, int y,
			HashMap<String, Integer> colorList, String itemColor, View v) {
		// The remaining arguments pass to getStyle unchanged and the result becomes the view's
		// background.
		v.setBackgroundDrawable(getStyle(a, str, id, x, y, colorList, itemColor));
	}

	/**
	 * Inflates the View with the layout parameters.
	 * 
	 * 1.) Get the layout params with the new width, height and position.
	 * 
	 * 2.) Set the layout for the view, which will inflate the view.
	 * 
	 */
	public void setViewSize(Activity a, BaseView view, ScreenElement parentLayout,
			View v, String width, String height, String left, String top,
			HashMap<String, Boolean> isFlexible, String needSizeToFit,
			String id, boolean yPosOverrride) {

        Log.e("setViewSize", "*****************************************");
        Log.e("setViewSize", "*********** " + id + "  **********");
        Log.e("setViewSize", "*****************************************");

		// The "Name" entry in the default preferences selects the screen-specific adjustments
		// further down; it is null when never stored and then matches none of them.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		String name = prefs.getString("Name", null);

        Log.e("setViewSize", "*****************************************");
        Log.e("setViewSize", "*********** " + name + "  **********");
        Log.e("setViewSize", "*****************************************");

		ScreenElement tempParentLayout = parentLayout;

		/** Go directly up the heirarchy until we get a BaseView */
		while(tempParentLayout != null && (!(tempParentLayout instanceof BaseView))){
			tempParentLayout = tempParentLayout.getParent();
		}

		/**
		 * Step 1:
		 * 
		 * If we found a BaseView, we will set it to our current
		 * topLevelView in order for use to get the correct height and width for
		 * the display.
		 * 
		 * If NULL, we will get the width off of the current Display object
		 * and the height off of the root screen.
		 */
		BaseView topLevelView = null;
		if (tempParentLayout instanceof BaseView) {
			topLevelView = (BaseView) tempParentLayout;
		}

		// The default container height is the root screen's height, except for Bar views, which
		// use the full display height; a BaseView ancestor replaces both with its own size.
		int containerHeight = view.getRoot().getScreenHeight();

        if (view instanceof Bar) {
        	containerHeight = getDisplayHeight();
        }
		int containerWidth = display.getWidth();

		if (topLevelView != null) {
			containerWidth = topLevelView.getViewWidth();
			containerHeight = topLevelView.getViewHeight();
		}

		/**
		 * Step 2: Get the X and Y coordinates for the view, which is used to
		 * get the correct dimensions for the view.
		 * 
		 * Also, set the view's corresponding Margins, since we will need these
		 * during the creation of the view.
		 */
		int viewLeftX = getXPosition(a, view, containerWidth, left, isFlexible);
		int viewTopY = getYPosition(a, view, containerHeight, top, isFlexible);

		/**
		 * Step 3: Calculate the width from the topLevelView, or from the
		 * Display object if there is none.
		 */
		if (topLevelView != null) {
			containerWidth = topLevelView.getViewWidth();
		} else {
			containerWidth = display.getWidth();
		}

		int viewWidth = getWidthLayoutParam(topLevelView, view, containerWidth,
				width, viewLeftX, isFlexible);

		/**
		 * Step 4: Calculate the height from the topLevelView, or from the
		 * screen height if there is none.
		 */
		if (topLevelView != null) {
			containerHeight = topLevelView.getViewHeight();
		}

		int viewHeight = getHeightLayoutParam(topLevelView, view,
				containerHeight, height, viewTopY, isFlexible);

		Resources r = a.getResources();

		// The view's current params are handed to getLayout so they can be reused instead of
		// replaced.
		ViewGroup.LayoutParams layoutParam = v.getLayoutParams();

		// screen specific position adjustments on API level 24 and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// When the stored name matches, the view's left is set to 0; on the info screen a view
			// with id "button2" and a positive left, say left 35 and top 100, moves to left 20 and
			// top 80. id is dereferenced there, so it must not be null for that screen.
			if ("patient_form_edit_calculator.mvxml".equals(name)){
				viewLeftX = 0;
			} else if ("patient_info.mvxml".equals(name)){
				if (id.equals("button2") && viewLeftX > 0) {

					viewTopY -=  20;
					viewLeftX = 20;
				}
			} else if ("patient_forms.mvxml".equals(name)){
			}
		}

		/**
		 * Step 5:
		 * 
		 * 1.) Get the layout params for the the current view with the new
		 * width, height and position.
		 * 
		 * 2.) Now set the layout or inflate the view.
		 */
		ViewGroup.LayoutParams layout;

		// The adjusted positions are applied after the screen-specific changes, so those changes
		// become the margins.
		layout = getLayout(layoutParam, viewWidth, viewHeight, viewLeftX,
				viewTopY, r);

		if (layout instanceof LayoutParams) {
			Log.i("Utility",
					"layoutParams: topMargin= "
							+ ((LayoutParams) layout).topMargin);
		}

		// Setting the params asks the view to lay itself out again with the computed size and
		// margins.
		v.setLayoutParams(layout);
	}

	public void writeDataToFileonSD(String content) {
		  // Writes content.txt at the root of external storage; FileOutputStream opens without
		  // append, so earlier content is replaced.
		  File file = new File(Environment
		         .getExternalStorageDirectory(), "content.txt");
		  
		  FileOutputStream fos = null;
		  
		  try {
		   if (!file.exists()) {
		    file.createNewFile();
		   }
		   
		   fos = new FileOutputStream(file);

		   // write data in the file
		   if (fos != null) {
		    // getBytes uses the platform default charset. Failures are only printed, so the caller
		    // cannot tell whether the write happened.
		    fos.write(content.getBytes());
		    fos.flush();
		   }
		   
		  } catch (FileNotFoundException e) {
		   e.printStackTrace();
		  } catch (IOException e) {
		   e.printStackTrace();
		  } finally {
		   if (fos != null) {
		    try {
		     fos.close();
		    } catch (IOException e) {
		     e.printStackTrace();
		    }
		   }
		  }
		}
}
