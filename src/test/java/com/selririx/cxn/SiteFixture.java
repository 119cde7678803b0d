/*
 * Sets up one sample site in the Robolectric app the way a finished sync would, and gives tests
 * short ways to drive its screens and check its database. install registers the site with the
 * static DAO and makes it active. It then has FileManager and the dynamic DAO build its directory
 * and record, copies the sample package files in, and runs app.sql, with its placeholders filled,
 * followed by data.sql. open and start build an activity and drain the main looper so posted work
 * has finished; all and find then search the view tree. query and exec open and close the database
 * around each statement. reset belongs at the start of every test, because the static fields it
 * clears outlive a single test.
 */
package com.selririx.cxn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selririx.cxn.app.AppLockTimer;
import com.selririx.cxn.app.NixCRC32;
import com.selririx.cxn.app.db.SiteDynamicDAO;
import com.selririx.cxn.app.db.SiteStaticDAO;
import com.selririx.cxn.app.pojo.Site;
import com.selririx.cxn.sync.FileManager;
import com.selririx.mvf.db.IDataBase;
import com.selririx.mvf.db.DBManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Installs the sample site of stubs/site-server/site as the active, synced site, the way a sync
 * leaves it, without the server; opens its screens and finds their views; and clears the app's
 * static state between tests.
 */
public final class SiteFixture {

    /**
     * Written into the site record and the SQL placeholders; tests compare screen text and rows
     * against these constants.
     */
    public static final String SITE_CODE = "DEMO";
    public static final String USER = "nurse";
    public static final String PASSWORD = "secret";
    public static final String PUBLIC_KEY = "demo-public-key";
    public static final String PIN = "2580";
    /**
     * A relative path, resolved against the directory the tests run from.
     */
    public static final File SITE = new File("stubs/site-server/site");

    private SiteFixture() {
    }

    /**
     * XORs the CRC32 checksums of the two strings and keeps the int that the cast yields; install
     * writes this value in place of ${PIN_HASH}.
     */
    public static int pinHash(String pin, String publicKey) {
        return (int) (NixCRC32.getCRC32(pin) ^ NixCRC32.getCRC32(publicKey));
    }

    /** Creates the site as NewSiteActivity does, then fills it as the sync does. */
    public static File install(Context context) throws IOException {
        SiteStaticDAO staticDao = SiteStaticDAO.getInstance(context);
        SiteDynamicDAO dynamicDao = SiteDynamicDAO.getInstance(context);
        Site site = new Site();
        site.setSiteCode(SITE_CODE);
        site.setUserName(USER);
        site.setPassword(PASSWORD);
        site.setPublicKey(PUBLIC_KEY);
        site.setInsideUrl("http://127.0.0.1:9/");
        site.setOutsideUrl("http://127.0.0.1:9/");
        // The dynamic DAO supplies the path, and the static DAO records it before the site is made
        // active, so the steps after it already see DEMO as the active site.
        File dir = new File(dynamicDao.getSiteDirPath(SITE_CODE));
        staticDao.addSite(SITE_CODE, dir.getAbsolutePath());
        staticDao.setActiveSiteName(SITE_CODE);
        new FileManager(context, site).setNewSite();
        dynamicDao.saveSite(site);
        // listFiles gives null when the package directory is absent, and the loop then copies
        // nothing; files that already exist under the same name are overwritten.
        File[] files = new File(SITE, "package").listFiles();
        for (File f : files == null ? new File[0] : files) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Every occurrence of each placeholder is replaced, the session id is fixed at 1 and
        // ${NOW} gets the local time to the second; data.sql follows after a newline so both
        // scripts run in one pass, and a missing file adds no text.
        String script = read("app.sql")
                .replace("${SITE_CODE}", SITE_CODE)
                .replace("${SESSION_ID}", "1")
                .replace("${PIN_HASH}", String.valueOf(pinHash(PIN, PUBLIC_KEY)))
                .replace("${NOW}", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                + "\n" + read("data.sql");
        // The database is opened only for the script and closed afterwards, so install leaves no
        // handle open.
        IDataBase db = DBManager.getInstance().getDataBase();
        db.open();
        db.execMultipleQueryByIO(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
        db.close();
        return dir;
    }

    /** The site installed, and the lock timer that the PIN screen starts before it opens the site's screens. */
    public static File installUnlocked() throws IOException {
        // The timer is initialised before the site exists, so screens opened afterwards find it
        // already running.
        AppLockTimer.getInstance().init(300000, RuntimeEnvironment.getApplication());
        return install(RuntimeEnvironment.getApplication());
    }

    /** Writes fileName into the active site: a mustache screen holding body. */
    public static void writeScreen(String fileName, String body) throws IOException {
        // Writes into whichever site is active, so install must run first; Files.write truncates
        // any earlier file of that name.
        File dir = new File(SiteStaticDAO.getInstance(RuntimeEnvironment.getApplication()).getActiveSiteDirPath());
        Files.write(new File(dir, fileName).toPath(),
                ("<screen templateEngine=\"mustache\">" + body + "</screen>").getBytes(StandardCharsets.UTF_8));
    }

    /** MVXMLActivity showing fileName of the site, once what it posts has run. */
    public static ActivityController<MVXMLActivity> open(String fileName) {
        return open(new Intent(RuntimeEnvironment.getApplication(), MVXMLActivity.class)
                .putExtra(MVXMLActivity.FILE_NAME, fileName));
    }

    public static ActivityController<MVXMLActivity> open(Intent intent) {
        // setup takes the activity through create, start and resume; idling the main looper
        // afterwards runs what it posted during those calls.
        ActivityController<MVXMLActivity> controller = Robolectric.buildActivity(MVXMLActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The activity of that type started with intent, once what it posts has run. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Same sequence as open, but only the activity is returned, so the caller cannot pause or
        // resume it later.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The views of that type in root, parents first. */
    public static <T extends View> List<T> all(Class<T> type, View root) {
        // Breadth-first walk in which views is both the queue and the visited list, growing while
        // the outer loop reads it; for a root with children A and B, where A holds C, the order is
        // root, A, B, C.
        List<View> views = new ArrayList<View>();
        List<T> found = new ArrayList<T>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // The instanceof test sits in the loop condition, so leaf views add no children.
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) {
                views.add(((ViewGroup) view).getChildAt(j));
            }
            if (type.isInstance(view)) {
                found.add(type.cast(view));
            }
        }
        return found;
    }

    /** The first view of that type in the screen whose text starts with text; null text takes any. */
    public static <T extends View> T find(Class<T> type, Activity screen, String text) {
        // Only the tree under the content view is searched. When text is given, views that are not
        // TextViews never match. The first match in level order wins, and no match fails the test.
        for (T view : all(type, screen.findViewById(R.id.content))) {
            if (text == null || view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
                return view;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    private static String read(String name) throws IOException {
        File f = new File(SITE, name);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The first column of the first row that sql gives on the active site's database, or null. */
    public static String query(String sql) {
        IDataBase db = DBManager.getInstance().getDataBase();
        db.open();
        Cursor cursor = db.execSQLWithCursor(sql);
        // A null cursor and an empty result both give null; only column 0 of the first row is
        // read.
        String value = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return value;
    }

    /** Runs sql on the active site's database. */
    public static void exec(String sql) {
        IDataBase db = DBManager.getInstance().getDataBase();
        db.open();
        db.execSQL(sql);
        db.close();
    }

    /** Robolectric keeps static fields between tests: drop the app's singletons and flags. */
    public static void reset() {
        try {
            // Each pair names a class and a static field, which is set to null by reflection. A
            // class or field that cannot be found stops the reset with a RuntimeException.
            for (String[] f : new String[][] {
                    {"com.selririx.cxn.app.db.SiteStaticDAO", "instance"},
                    {"com.selririx.cxn.app.db.SiteDynamicDAO", "instance"},
                    {"com.selririx.cxn.app.utility.PreferencesUtility", "instance"},
                    {"com.selririx.cxn.app.utility.PreferencesUtility", "context"},
                    {"com.selririx.cxn.CxnApplication", "tabBarScreen"}}) {
                Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // These two are reachable directly, so they are cleared without reflection.
        CxnApplication.activityStack.clear();
        com.selririx.cxn.sync.SyncModule.isSync = false;
    }
}
