/*
 * An Android activity that draws one screen from a markup file, whose name arrives in the
 * FILE_NAME intent extra, by handing the file to MVFUtility, which fills the root view and returns
 * a Screen. Tab bar buttons become options menu items, and each item opens its target screen
 * through BufferActivity. Navigation history lives in the shared CxnApplication.activityStack of
 * ScreenObject entries, which carry each screen's file name, tab list and list scroll position.
 * onCreate copies the tab list before it parses the file. onResume reparses and redraws behind a
 * wait dialog, and drawFinished closes that dialog. Sync events and the lock timer reach the
 * activity as listener callbacks.
 */
package com.selririx.cxn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.caldavik.jmustache.MustacheException;
import com.selririx.cxn.app.AppLockTimer;
import com.selririx.cxn.app.db.SiteDynamicDAO;
import com.selririx.cxn.app.db.SiteStaticDAO;
import com.selririx.cxn.app.listeners.LockListener;
import com.selririx.cxn.app.listeners.SyncListner;
import com.selririx.cxn.app.pojo.Site;
import com.selririx.cxn.parser.Parser;
import com.selririx.cxn.sync.SyncModule;
import com.selririx.mvf.Listener;
import com.selririx.mvf.MVFUtility;
import com.selririx.mvf.ScreenObject;
import com.selririx.mvf.ScreenSizeCangeListner;
import com.selririx.mvf.parser.Command;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.beans.screen.BaseScreen;
import com.selririx.mvf.parser.beans.view.tab;
import com.selririx.mvf.utility.Utility;
import com.selririx.mvf.viewcomponents.RootActivity;
import com.selririx.mvf.viewcomponents.SimpleMvfActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Implements the framework callbacks for navigation, menu, display size and resource lookup, and
 * is also registered with the sync module and the lock timer.
 */
public class MVXMLActivity extends BaseActivity implements Listener, SimpleMvfActivity,
        SyncListner, LockListener, ScreenSizeCangeListner, RootActivity {
    /**
     * Intent extra key for the screen file name. onCreate reads it, and every navigation path in
     * this class writes it for the next activity.
     */
    public static final String FILE_NAME = "fileNameAttr";
    //this string represent a tabBar panel buttons
    public static final String THE_TAB_BAR_BUTTONS = "theTabBarButtons";
    /**
     * The key's value differs from the constant's name. It is set to true when a tab button opens
     * the screen.
     */
    public static final String IS_SCREEN_AFTER_TABBAR = "isFirstTabBar";
    private String fileName;
    private ArrayList<tab> tabBarScreenPanel;
    private Screen screen;
    private AlertDialog alert;
    /**
     * Static, so its value is shared by every instance. The shown code only ever sets it to true,
     * when onResume dismisses a leftover alert.
     */
    private static boolean isAlertDialogDissmissed = true;
    private ViewGroup rootView;
    private Bundle commandsInfo;
    private ServiceConnection connection;
    private Parser parser;
    private ProgressDialog waitDialog;
    private AppLockTimer lockTimer;
    private boolean isLockNeeds;
    private ScreenObject screenObject;
    private Menu menu;
    private Messenger messenger;
    private boolean isFirstTabBarScreen = false;
    private final String progressBarMsg = "Please wait...";
    /**
     * Types 0 and 1 cause a reparse and redraw on resume and on configuration change;
     * changeContentView sets the value.
     */
    private int currentScreenType = 0;
    private final String SAMSUNG_MANUFACTURER = "samsung";
    private final int ANDROID_6 = 23;
    /**
     * Computed once in onCreate. When true, the three key handlers pass everything to the
     * superclass and skip the lock timer and stack handling.
     */
    private boolean isNotNeedOverrideBackButton;
    int i = 0;

    public static boolean isAlertDialogDissmissed() {
        return isAlertDialogDissmissed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        fileName = getIntent().getStringExtra(FILE_NAME);
        lockTimer = AppLockTimer.getInstance();
        lockTimer.addListener(this);
        // alert has not been assigned at this point, so the messenger receives it as null.
        messenger = new Messenger(this, null, alert);
        isFirstTabBarScreen = getIntent().getBooleanExtra(IS_SCREEN_AFTER_TABBAR, false);
        // The extra is cleared on the stored intent, so a later read of it returns false.
        if (isFirstTabBarScreen) {
            // make the flag as false if not then intent will start every time
            // after that
            getIntent().putExtra(IS_SCREEN_AFTER_TABBAR, false);
        }
        /*
         * If tab bar buttons list has already initialized then
		 * need make copy of tabBarScreenPanel
		 * Also, the CxnApplication.tabBarScreen object is already contain
		 * the right reference to the tab bar buttons list
		 */
        if (CxnApplication.tabBarScreen != null) {
            // Takes a copy, so clear/addAll in addNewMenuItem changes this activity's list and not
            // the list held in CxnApplication.tabBarScreen.
            tabBarScreenPanel = null;
            tabBarScreenPanel = new ArrayList<tab>(CxnApplication.tabBarScreen);
        }
        setContentView(R.layout.content);
        rootView = (ViewGroup) findViewById(R.id.content);
        // Must run after the tab copy, because getScreenObject stores the tab list as it stands at
        // this moment.
        if (screenObject == null) {
            screenObject = getScreenObject();
        }
        this.parser = new Parser();
        // Needs parser and rootView set first; the parsed screen is drawn into rootView.
        parceFile();
        // When no tab list came from an earlier screen, the tabs come from the screen just parsed.
        if (tabBarScreenPanel == null && screen != null) {
            tabBarScreenPanel = screen.getTabButtons();
        }

        Log.e("MODEl", Build.MODEL);
        Log.e("BRAND", Build.BRAND);
        Log.e("MANUFACTURER", Build.MANUFACTURER);

        // True only for samsung devices on API 23 or higher whose model does not contain "N915".
        isNotNeedOverrideBackButton = (SAMSUNG_MANUFACTURER.equals(Build.MANUFACTURER) &&
                Build.VERSION.SDK_INT >= ANDROID_6 && !Build.MODEL.contains("N915"));
    }

    /**
     * Drops the cached screen when it reports that it needs a new parse. A new screen is built
     * only when none is cached, so repeated calls do no work while nothing has changed.
     */
    public void parceFile() {
        if (screen != null && screen.isNeedToParce()) {
            screen = null;
        }
        if (screen == null) {
            screen = MVFUtility.getInstance(parser).applyToRootView(fileName, this, screen, rootView);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is static, so it is cleared on pause; only the activity in the foreground
        // receives sync events.
        SyncModule.addListenerStaticaly(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SyncModule.addListenerStaticaly(this);
        if (alert != null) {
            isAlertDialogDissmissed = true;
            alert.dismiss();
        }
        // The wait dialog stays open until drawFinished; nothing in this method closes it.
        if (screen != null) {
            waitDialog = new ProgressDialog(this);
            waitDialog.setMessage(progressBarMsg);
            waitDialog.show();
            switch (currentScreenType) {
                case 0:
                case 1:
                    // Reparse and redraw run 500 ms later on the main thread. Screen types other
                    // than 0 and 1 keep the dialog open until drawFinished is called by other
                    // means.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            parceFile();
                            screen.invalidate(MVXMLActivity.this);
                        }
                    }, 500);
                    break;
                default:
                    break;
            }
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Set by handleLockEvent when the lock fired before the authentication window ran out, so
        // the PIN screen opens on the next resume.
        if (isLockNeeds) {
            isLockNeeds = false;
            Intent pinIntent = new Intent(MVXMLActivity.this, PINScreenActivity.class);
            pinIntent.putExtra("prev screen", fileName);
            startActivity(pinIntent);
        }
    }

    @Override
    protected void onDestroy() {
        // commandsInfo is set together with connection in sendInfo; the service is unbound only
        // when that bundle has "unbindService" set to true.
        if (connection != null && commandsInfo.getBoolean("unbindService")) {
            unbindService(connection);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (screen != null) {
            // Layout data is reset first, so sizes are measured again for the new orientation
            // before the redraw.
            screen.resetComponentLayoutData();
            switch (currentScreenType) {
                case 0:
                case 1:
                    parceFile();
                    screen.invalidate(this);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Tab icons appear only for files whose name starts with "patient" and only when a tab list
     * exists; for every other screen the menu is emptied.
     */
    public void populateMenu(Menu menu) {
        this.menu = menu;
        this.menu.setQwertyMode(true);
        if (fileName.startsWith("patient")
                && tabBarScreenPanel != null) {
            invalidateMenu();
        } else {
            this.menu.clear();
        }
    }

    /**
     * load image with its size different depending of the DPI
     *
     * @param context
     * @param fileName - file name of image
     * @param options  - decoding image Options
     * @return current image
     */
    private BitmapDrawable loadImage(Context context, String fileName, BitmapFactory.Options options) {
        // The target icon is square, and its side comes from Utility.getIconSizes() for the screen
        // density, capped at xhdpi. Example: a 96x96 image with a size of 64 is scaled by 0.667 on
        // each axis.
        DisplayMetrics displayMetrix = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrix);
        int density = displayMetrix.densityDpi;
        //icon sizes are capped at the xhdpi size
        if (density > DisplayMetrics.DENSITY_XHIGH) {
            density = DisplayMetrics.DENSITY_XHIGH;
        }
        int newWidth = Utility.getIconSizes().get(density);
        int newHeight = newWidth;
        Bitmap resizedBitmap = null;

        InputStream in = null;
        try {
            in = getResource(fileName, this);
            // When getResource returns null for a missing file, decodeStream returns null and the
            // next line throws NullPointerException. That exception is caught and logged, and the
            // drawable is then built from a null bitmap.
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // calculate the scale
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            // createa matrix for the manipulation
            Matrix matrix = new Matrix();
            // resize the bit map
            matrix.postScale(scaleWidth, scaleHeight);
            // recreate the new Bitmap
            resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    width, height, matrix, true);
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e.getMessage());
        } catch (NullPointerException e) {
            Log.e("--image not found ", fileName);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        //make a Drawable from Bitmap to allow to set the Drawable
        // to the MenuItem
        return new BitmapDrawable(resizedBitmap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is filled only when a screen is parsed and its tab bar is not hidden.
        if (screen != null && !screen.isTabBarHidden()) {
            populateMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu tap restarts the lock countdown.
        lockTimer.updateLock();
        return (applyMenuChoice(item) || super.onOptionsItemSelected(item));
    }

    /**
     * This method used when user tap on some MenuItem
     *
     * @param item - represent the MenuItem which is a tab bar button item
     * @return true if another screen was opened
     */
    public boolean applyMenuChoice(MenuItem item) {

        boolean handled = false;

        if (tabBarScreenPanel != null) {
            Intent intent = new Intent(MVXMLActivity.this,
                    BufferActivity.class);
            // Item ids are Menu.FIRST + index (see invalidateMenu), and Menu.FIRST is 1. Example:
            // the third item has id 3, so it maps to index 2.
            tab tabObj = tabBarScreenPanel.get(item.getItemId() - 1);
            // Tapping the tab of the current screen does nothing and returns false, so the
            // superclass handles the tap.
            if (!tabObj.getScreen().equals(fileName)) {
                // The argument is this activity's own screenObject, so the call only refreshes the
                // saved list position; pushScreen then puts that object on the shared stack.
                updateScreenInfo(getScreenObject());
                pushScreen(getScreenObject());
                try {
					/*
                     * The tab can contain some pop or push screen
					 * commands that need to be applied
					 */
                    for (Command command : tabObj.getCommands()) {
                        // A tab's commands run before the new activity starts, so any push or pop
                        // they do is already on the stack.
                        command.applyTo(null, this, screen);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                intent.putExtra(FILE_NAME, tabObj.getScreen());
                intent.putExtra(IS_SCREEN_AFTER_TABBAR, true);
                startActivity(intent);
                // The screen is dropped and the activity finished, so BufferActivity replaces this
                // screen instead of stacking on it.
                screen = null;
                finish();
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void handleEvent() {
        lockTimer.updateLock();
    }

    @Override
    public void drawFinished() {
        // Closes the wait dialog opened in onResume.
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        restoreListViewPosition();
    }

    @SuppressLint("NewApi")
    private void restoreListViewPosition() {
        // Assumes the parsed screen is a BaseScreen.
        ListView list = ((BaseScreen) screen).getCellSequenceList();
        // -1 means no saved position; onBackPressed and applyPopScreenCommand pass the position
        // saved in the popped ScreenObject.
        int lastViewsPosition = getIntent()
                .getIntExtra("listViewAttr", -1);
        if (list != null && lastViewsPosition != -1) {
            list.setSelectionFromTop(lastViewsPosition, 0);
        }
    }

    /**
     * Hide virtual keyboard when click out of EditText.
     */
    @Override
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getApplicationWindowToken(), 0);
    }

    @Override
    public void changeContentView(int idContentView, int idRoot, int screenType) {
        setContentView(idContentView);
        rootView = (ViewGroup) findViewById(idRoot);
        currentScreenType = screenType;
    }

    @Override
    public int getScreenType() {
        return currentScreenType;
    }

    @Override
    public int getDisplayWidth() {
        Display display = ((WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        return display.getWidth();
    }

    @Override
    public int getDisplayHeight() {
        // A height of 0 means the layout is not measured yet. The fallback is the display height
        // minus the status bar, e.g. 1920 - 72 = 1848.
        int screenHeight = screen.getComponentLayoutHeight();
        if (screenHeight == 0) {
            Display display = ((WindowManager) this
                    .getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            Utility utility = new Utility(this);
            screenHeight = display.getHeight() - utility.getStatusBarHeight();
        }
        return screenHeight;
    }

    @Override
    public void addNewMenuItem(ArrayList<tab> item) {
        if (tabBarScreenPanel != null) {
            // The copy is taken before clear, so the call still works when item is the same list
            // object as tabBarScreenPanel. The menu is not rebuilt here.
            ArrayList<tab> tmp = new ArrayList<tab>(item);
            tabBarScreenPanel.clear();
            tabBarScreenPanel.addAll(tmp);
        }
    }

    /**
     * When some menu item is changed than need update items
     */
    @Override
    @SuppressLint("NewApi")
    public void invalidateMenu() {
        if (tabBarScreenPanel != null && menu != null) {
            menu.clear();
            // Ids and order follow the index, and applyMenuChoice relies on this mapping.
            for (int i = 0; i < tabBarScreenPanel.size(); i++) {
                MenuItem item = menu.add(
                        Menu.NONE, Menu.FIRST + i, i,
                        tabBarScreenPanel.get(i).getText());
                BitmapFactory.Options bmOptions;
                bmOptions = new BitmapFactory.Options();
                // A sample size of 1 decodes the full image; loadImage then scales it.
                bmOptions.inSampleSize = 1;
                Drawable image = loadImage(this,
                        tabBarScreenPanel.get(i).getImage(), bmOptions);
                item.setIcon(image);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean onKeyDown;
        if(isNotNeedOverrideBackButton) {
            onKeyDown = super.onKeyDown(keyCode, event);
        } else {
            lockTimer.updateLock();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                lockTimer.updateLock();
                // Tracking lets onKeyUp see isTracking() and lets the system deliver
                // onKeyLongPress for the back key.
                event.startTracking();
                if (isFirstTabBarScreen) {
                    getIntent().removeExtra(
                            MVXMLActivity.THE_TAB_BAR_BUTTONS);
                }
            }
            onKeyDown = super.onKeyDown(keyCode, event);
        }
        return onKeyDown;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean onKeyUp;
        if(isNotNeedOverrideBackButton) {
            onKeyUp = super.onKeyUp(keyCode, event);
        } else {
            lockTimer.updateLock();
            // A short back press is handled here only when it was tracked and the stack has
            // entries; onBackPressed then may pop the stack and start the previous screen.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.isTracking()
                    && !CxnApplication.activityStack.isEmpty()) {
                lockTimer.updateLock();
                finish();
                onBackPressed();
                onKeyUp = true;
            } else {
                onKeyUp = super.onKeyUp(keyCode, event);
            }
        }
        return onKeyUp;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean handled = true;
        if(isNotNeedOverrideBackButton) {
            handled = super.onKeyLongPress(keyCode, event);
        } else {
            lockTimer.updateLock();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                lockTimer.updateLock();
                Log.e("onKeyLongPress(", "jjj");
                // A long back press empties the whole history and opens the PIN screen in a new
                // task with the top cleared.
                CxnApplication.activityStack.clear();
                Intent intent = new Intent(this,
                        PINScreenActivity.class);
                intent.putExtra("openAppWithoutPin", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                screen = null;
                finish();
            } else {
                handled = super.onKeyLongPress(keyCode, event);
            }
        }
        return handled;
    }

    @Override
    public Parser getNewParser() {
        return new Parser();
    }

    @Override
    public void sendInfo(ServiceConnection conn, Bundle info) {
        this.commandsInfo = info;
        this.connection = conn;
    }

    @Override
    public void handleEvent(final int messageType, final String message) {
        // The sync reports from its worker threads; the screen is drawn again on the UI thread,
        // after the code that sent the event, so a stop sent from the UI thread shows as ended.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Reads screen when the task runs, not when it was posted, so it sees the current
                // screen.
                messenger.switchHandleEvent(messageType, message, screen);
            }
        });
    }

    @Override
    public String getFile(String name) {
        String result = null;
        if (name != null) {
            String pathDir = SiteStaticDAO.getInstance(CxnApplication.getContext())
                    .getActiveSiteDirPath();
            if (pathDir != null) {
                result = pathDir + File.separator + name;
            }
        }
        return result;
    }

    @Override
    public void handleLockEvent() {
        // "lockPeriod" holds a time in milliseconds; 0 when never stored, so the elapsed time is
        // then the full current time.
        SharedPreferences prefs = getSharedPreferences("lock_period_shar_pref", Context.MODE_PRIVATE);
        long period = prefs.getLong("lockPeriod", 0L);
        String activeSite = SiteStaticDAO.getInstance(MVXMLActivity.this).getActiveSiteName();
        Site site = SiteDynamicDAO.getInstance(MVXMLActivity.this).getSite(activeSite);
        // authentication window is given in minutes
        long time = site.getAuthenticationWindow() * 60000;
        long currTime = System.currentTimeMillis();
        if ((currTime - period) >= time) {
            Intent pinIntent = new Intent(MVXMLActivity.this, PINScreenActivity.class);
            pinIntent.putExtra("prev screen", fileName);
            startActivity(pinIntent);
        } else {
            isLockNeeds = true;
        }
    }

    @Override
    public InputStream getResource(String path, Context context) throws IOException, URISyntaxException {
        // The path must be an absolute file URI. A missing file or a directory gives null instead
        // of an exception.
        File file = new File(new URI(path));
        return file.exists() && file.isFile() ? new FileInputStream(file) : null;
    }

    @Override
    public void loadingFinished() {

    }

    @Override
    public void invalidateElementsSize(Activity activity) {
        screen.invalidateElementsSize(activity);
    }

    @Override
    public ScreenObject popScreen() {
        // Returns null on an empty stack; applyPopScreenCommand uses this to stop.
        return stackSize() > 0 ? CxnApplication.activityStack.pop() : null;
    }

    @Override
    public void pushScreen(ScreenObject screenObject) {
        // The argument is ignored, and the activity's own ScreenObject is pushed after its list
        // position is saved. The pushed object is the same instance this activity keeps.
        ScreenObject currentScreen = getScreenObject();
        saveListPositions(currentScreen);
        CxnApplication.activityStack.push(currentScreen);
        // Publishes a copy of the tab list, which the next activity's onCreate copies again.
        if (tabBarScreenPanel != null && tabBarScreenPanel.size() > 0) {
            CxnApplication.tabBarScreen = null;
            CxnApplication.tabBarScreen = new ArrayList<tab>(tabBarScreenPanel);
        }
    }

    @Override
    public ScreenObject peekScreen() {
        return CxnApplication.activityStack.peek();
    }

    @Override
    public int stackSize() {
        return CxnApplication.activityStack.size();
    }

    @Override
    public ScreenObject getScreenObject() {
        // Built once per activity, from fileName and the tab list as they stand at the first call.
        if (screenObject == null) {
            screenObject = new ScreenObject();
            screenObject.setFileName(fileName);
            screenObject.setTabsList(tabBarScreenPanel);
            updateScreenInfo(screenObject);
        }
        return screenObject;
    }

    @Override
    public void updateScreenInfo(ScreenObject screenObj) {
        // Copies the file name and tabs from the argument into this activity's own object and sets
        // fileName. When the argument is that same object, only the list position changes.
        if (screenObj != null && screenObject != null) {
            screenObject.setFileName(screenObj.getFileName());
            fileName = screenObj.getFileName();
            screenObject.setTabsList(screenObj.getTabsList());
            saveListPositions(screenObject);
        }
    }

    private void saveListPositions(ScreenObject screenObj) {
        // Saves a position only when a screen is parsed and has a cell sequence list.
        if (screen != null) {
            ListView list = ((BaseScreen) screen).getCellSequenceList();
            if (list != null) {
                screenObj.setLastListPosition(list.getFirstVisiblePosition());
            }
        }
    }

    @Override
    public Intent getStartIntent() {
        return new Intent(this, BufferActivity.class);
    }

    @Override
    public void onBackPressed() {
        try {
            // The screen gets the back press first, and when it consumes it nothing else happens.
            // Otherwise the previous entry is popped and reopened through BufferActivity, and
            // super finishes this activity.
            if (this.screen.applyBackButton()) {
                return;
            } else {
                if (!CxnApplication.activityStack.empty()) {
                    Intent intent = new Intent(MVXMLActivity.this, BufferActivity.class);
                    ScreenObject screen = CxnApplication.activityStack.pop();
                    intent.putExtra(MVXMLActivity.FILE_NAME, screen.getFileName());
                    intent.putExtra("listViewAttr", screen.getLastListPosition());
                    startActivity(intent);
                }
                super.onBackPressed();
            }
        } catch (MustacheException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void clearActivityStack() {
        // Keeps only the bottom entry, the first screen pushed.
        ScreenObject screen = CxnApplication.activityStack.elementAt(0);
        CxnApplication.activityStack.clear();
        CxnApplication.activityStack.push(screen);
    }

    @Override
    public void applyPopScreenCommand(Activity activity, String fileNameConstant, int screenCount) {
        ScreenObject screen = null;
        // Pops screenCount times and opens the last entry popped. Example: with stack A,B,C (C on
        // top) and a count of 2, C then B are popped and B opens. If the stack runs out, the last
        // pop returns null and nothing opens.
        for (int i = 0; i < screenCount; i++) {
            screen = ((SimpleMvfActivity) activity).popScreen();
        }
        if (screen != null) {
            Intent intent = ((SimpleMvfActivity) activity).getStartIntent();
            intent.putExtra(fileNameConstant,
                    screen.getFileName());
            intent.putExtra("listViewAttr",
                    screen.getLastListPosition());
            activity.startActivity(intent);
        }
    }

    @Override
    public void applyPushScreenCommand(Activity activity, String saveTo,
                                       String fileName) {
        Intent mvxmlIntent = ((SimpleMvfActivity) activity).getStartIntent();
        // The file name goes under the caller's key. pushScreen(null) saves the current screen
        // before the new one starts, and the current activity then finishes.
        mvxmlIntent.putExtra(saveTo, fileName);
        ((SimpleMvfActivity) activity).pushScreen(null);
        activity.startActivity(mvxmlIntent);
        activity.finish();
    }
}
