/*
 * Drives the site settings screens one tap at a time and checks both the views and the database
 * after each step. Every test begins with SiteFixture.reset and binds the SyncModule service, so
 * any screen that binds to it gets a binder. next consumes the following started intent and checks
 * its target, and the test then usually starts that activity from the same intent. Most tests
 * reach general settings through settingsOfDemo, which installs the sample site and taps its row.
 * Stored values are read back with SiteFixture.query.
 */
package com.selririx.cxn;

import static com.selririx.cxn.SiteFixture.exec;
import static com.selririx.cxn.SiteFixture.query;
import static com.selririx.cxn.SiteFixture.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.selririx.cxn.app.db.SiteStaticDAO;
import com.selririx.cxn.app.pojo.Site;
import com.selririx.cxn.app.utility.PreferencesUtility;
import com.selririx.cxn.sync.SyncModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The site list and the screens it opens: new site, general settings, date format, about; and the
 * site picker of the PIN screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteSettingsTest {

    /**
     * Both are set afresh in setUp, after reset has dropped the previous test's singletons.
     */
    private Application app;
    private SiteStaticDAO sites;

    @Before
    public void setUp() {
        SiteFixture.reset();
        app = RuntimeEnvironment.getApplication();
        sites = SiteStaticDAO.getInstance(app);
        // Registers the binder of a created SyncModule for that component name, so bindService
        // from a screen connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncModule.class),
                Robolectric.buildService(SyncModule.class).create().get().onBind(null));
    }

    /**
     * Started intents wait in the shadow application and each call consumes one, so calls must
     * follow the order in which screens start activities; the intent is returned so its extras can
     * be checked or used.
     */
    private Intent next(Class<? extends Activity> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Reads each row's tblrContent label in order, giving the list as it appears from top to
     * bottom.
     */
    private static List<String> rows(TableLayout table) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < table.getChildCount(); i++) {
            texts.add(((TextView) table.getChildAt(i).findViewById(R.id.tblrContent)).getText().toString());
        }
        return texts;
    }

    /**
     * The label must match the text exactly, unlike the prefix match in SiteFixture.find; the
     * inner view with id row is returned because that is the one tests click.
     */
    private static View row(TableLayout table, String text) {
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(R.id.tblrContent)).getText().toString())) {
                return row.findViewById(R.id.row);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The site list as the settings button of NoSite or the PIN screen opens it. */
    private ActivityController<SiteListActivity> siteList() {
        // Built directly so that the controller is kept: tests pause and resume it later and
        // expect the rows to show the changes.
        ActivityController<SiteListActivity> list = Robolectric.buildActivity(SiteListActivity.class,
                new Intent(app, SiteListActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * Relies on install having made DEMO the only site, so its row exists and tapping it starts
     * GeneralSettingsActivity.
     */
    private GeneralSettingsActivity settingsOfDemo() throws Exception {
        SiteFixture.install(app);
        SiteListActivity list = siteList().get();
        row((TableLayout) list.findViewById(R.id.tableGenStngs), SiteFixture.SITE_CODE).performClick();
        return start(GeneralSettingsActivity.class, next(GeneralSettingsActivity.class));
    }

    /**
     * With nothing installed, the list holds only the add-site row, and Done returns to NoSite.
     */
    @Test
    public void noSiteSettingsOpensSiteListWhoseDoneGoesBackToNoSite() {
        NoSiteActivity noSite = start(NoSiteActivity.class, new Intent(app, NoSiteActivity.class));
        noSite.findViewById(R.id.btnNositeSettings).performClick();
        assertTrue(noSite.isFinishing());
        SiteListActivity list = start(SiteListActivity.class, next(SiteListActivity.class));
        assertEquals(Arrays.asList(app.getString(R.string.addSite)),
                rows((TableLayout) list.findViewById(R.id.tableGenStngs)));
        list.findViewById(R.id.btnGenStngsDone).performClick();
        next(NoSiteActivity.class);
        assertTrue(list.isFinishing());
    }

    /**
     * The installed site is listed first and the add-site row comes last.
     */
    @Test
    public void siteListShowsEachSitePlusAddSiteAndDoneGoesToPin() throws Exception {
        SiteFixture.install(app);
        SiteListActivity list = siteList().get();
        assertEquals(Arrays.asList(SiteFixture.SITE_CODE, app.getString(R.string.addSite)),
                rows((TableLayout) list.findViewById(R.id.tableGenStngs)));
        list.findViewById(R.id.btnGenStngsDone).performClick();
        next(PINScreenActivity.class);
    }

    /**
     * Fields are filled in the order of the parameters; the activity is already set up, so the
     * typed values are what its buttons read.
     */
    private NewSiteActivity newSite(String name, String password, String key, String outside, String inside) {
        NewSiteActivity activity = start(NewSiteActivity.class, new Intent(app, NewSiteActivity.class));
        ((EditText) activity.findViewById(R.id.etrNewSiteName)).setText(name);
        ((EditText) activity.findViewById(R.id.etrNewSitePsw)).setText(password);
        ((EditText) activity.findViewById(R.id.etrNewSiteKey)).setText(key);
        ((EditText) activity.findViewById(R.id.etrNewSiteOutside)).setText(outside);
        ((EditText) activity.findViewById(R.id.etrNewSiteInside)).setText(inside);
        return activity;
    }

    /**
     * The list controller is kept so that it can be resumed after NewSite finishes.
     */
    @Test
    public void newSiteDoneSavesTheTypedSite() {
        ActivityController<SiteListActivity> list = siteList();
        row((TableLayout) list.get().findViewById(R.id.tableGenStngs), app.getString(R.string.addSite)).performClick();
        next(NewSiteActivity.class);
        NewSiteActivity activity = newSite("nurse", "secret", "demo-public-key", "http://127.0.0.1:9/", "");
        activity.findViewById(R.id.btnNewSiteDone).performClick();
        assertTrue(activity.isFinishing());
        // A pause followed by a resume makes the list show the saved site.
        list.pause().resume();
        // The site is listed under the code NEW, and the value typed into the name field is stored
        // as username.
        assertEquals(Arrays.asList("NEW"), rows((TableLayout) list.get().findViewById(R.id.tableGenStngs)));
        // The empty inside URL is stored as an empty string, so the concatenation ends in a bar
        // instead of coming out null.
        assertEquals("nurse|secret|demo-public-key|http://127.0.0.1:9/|",
                query("SELECT username||'|'||password||'|'||public_key||'|'||URL_public||'|'||URL_private"
                        + " FROM site_sync_config WHERE site_code = 'NEW'"));
    }

    /**
     * An empty URL on its own does not block sync, since the next test leaves the other URL empty
     * and succeeds, so the empty password is what raises this alert.
     */
    @Test
    public void newSiteSyncWithAnEmptyFieldShowsNotConfiguredAndSavesNothing() {
        NewSiteActivity activity = newSite("nurse", "", "demo-public-key", "http://127.0.0.1:9/", "");
        activity.findViewById(R.id.btnNewSiteSync).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alertviewSiteIsNotConfiguredTitle), shadowOf(alert).getTitle().toString());
        assertTrue(sites.getSitesNames().isEmpty());
        assertFalse(activity.isFinishing());
    }

    /**
     * With password and key set, a single filled URL is enough for the site to be saved, made
     * active and handed to the PIN screen.
     */
    @Test
    public void newSiteSyncSavesTheSiteMakesItActiveAndOpensThePinScreen() {
        NewSiteActivity activity = newSite("nurse", "secret", "demo-public-key", "", "http://127.0.0.1:9/");
        activity.findViewById(R.id.btnNewSiteSync).performClick();
        assertEquals(Arrays.asList("NEW"), sites.getSitesNames());
        assertEquals("NEW", sites.getActiveSiteName());
        Intent pin = next(PINScreenActivity.class);
        // The PIN screen learns that it follows NewSite through both the isPredef flag and
        // PREV_SCREEN.
        assertTrue(pin.getBooleanExtra("isPredef", false));
        assertEquals(NewSiteActivity.NEW_SITE, pin.getStringExtra(PINScreenActivity.PREV_SCREEN));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newSiteAboutRowOpensAboutWithoutSiteVersionAndTheFallbackSupport() {
        ActivityController<SiteListActivity> list = siteList();
        row((TableLayout) list.get().findViewById(R.id.tableGenStngs), app.getString(R.string.addSite)).performClick();
        NewSiteActivity activity = start(NewSiteActivity.class, next(NewSiteActivity.class));
        activity.findViewById(R.id.rowNewSiteAbout).performClick();
        AboutSiteActivity about = start(AboutSiteActivity.class, next(AboutSiteActivity.class));
        assertEquals("00.00.0.0", text(about, R.id.etrSiteAboutStVers));
        assertEquals(AboutSiteActivity.SUPPORT, text(about, R.id.etrSiteAboutSup));
    }

    @Test
    public void generalSettingsShowsTheSiteAndDoneSavesEdits() throws Exception {
        GeneralSettingsActivity settings = settingsOfDemo();
        assertEquals(SiteFixture.SITE_CODE, ((TextView) settings.findViewById(R.id.lblSiteInfMainTitle)).getText().toString());
        assertEquals(SiteFixture.USER, ((EditText) settings.findViewById(R.id.etrSiteInfUName)).getText().toString());
        assertEquals(SiteFixture.PUBLIC_KEY, ((EditText) settings.findViewById(R.id.etrSiteInfKey)).getText().toString());
        ((EditText) settings.findViewById(R.id.etrSiteInfPasw)).setText("changed");
        settings.findViewById(R.id.btnSiteInfDone).performClick();
        assertTrue(settings.isFinishing());
        // site_sync_config holds a single row here, so no WHERE clause is needed.
        assertEquals("changed", query("SELECT password FROM site_sync_config"));
    }

    @Test
    public void generalSettingsDeleteAsksThenRemovesTheSiteAndMovesTheActiveSite() throws Exception {
        GeneralSettingsActivity settings = settingsOfDemo();
        // ZED exists only in the static list, with its own app directory, and gives the delete
        // another site to make active.
        sites.addSite("ZED", app.getDir("ZED", 0).getAbsolutePath());
        File dir = new File(sites.getSiteDirPath(SiteFixture.SITE_CODE));
        // Delete only asks first; both sites stay listed until the positive button is pressed.
        settings.findViewById(R.id.btnSiteInfDel).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alertviewSiteDeleteTitle), shadowOf(ask).getTitle().toString());
        assertEquals(Arrays.asList(SiteFixture.SITE_CODE, "ZED"), sites.getSitesNames());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the confirm handler posted, before the list, the active site and
        // the directory are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ZED"), sites.getSitesNames());
        assertEquals("ZED", sites.getActiveSiteName());
        assertFalse(dir.exists());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void deletingTheOnlySiteClearsTheActiveSiteAndDoneGoesToNoSite() throws Exception {
        SiteFixture.install(app);
        ActivityController<SiteListActivity> list = siteList();
        row((TableLayout) list.get().findViewById(R.id.tableGenStngs), SiteFixture.SITE_CODE).performClick();
        GeneralSettingsActivity settings = start(GeneralSettingsActivity.class, next(GeneralSettingsActivity.class));
        settings.findViewById(R.id.btnSiteInfDel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no site left, the active site name is cleared.
        assertEquals("", sites.getActiveSiteName());
        list.pause().resume();
        assertEquals(Arrays.asList(app.getString(R.string.addSite)),
                rows((TableLayout) list.get().findViewById(R.id.tableGenStngs)));
        list.get().findViewById(R.id.btnGenStngsDone).performClick();
        next(NoSiteActivity.class);
    }

    /**
     * Each plus or minus tap moves the period by 30 and stores it at once in site_state under
     * query_status_timeout.
     */
    @Test
    public void generalSettingsSyncPeriodChangesInStepsOf30() throws Exception {
        GeneralSettingsActivity settings = settingsOfDemo();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rowSiteInfSyncStngs).getVisibility());
        TextView period = settings.findViewById(R.id.lblSiteInfTimeout);
        assertEquals("60", period.getText().toString());
        settings.findViewById(R.id.btnSiteInfPlusTimeout).performClick();
        assertEquals("90", period.getText().toString());
        assertEquals("90", query("SELECT value FROM site_state WHERE key = 'query_status_timeout'"));
        settings.findViewById(R.id.btnSiteInfMinusTimeout).performClick();
        // Three steps down from 90 would reach 0, yet 30 is expected, so the third tap leaves the
        // period at 30.
        settings.findViewById(R.id.btnSiteInfMinusTimeout).performClick();
        settings.findViewById(R.id.btnSiteInfMinusTimeout).performClick();
        assertEquals("30", period.getText().toString());
        assertEquals("30", query("SELECT value FROM site_state WHERE key = 'query_status_timeout'"));
    }

    @Test
    public void generalSettingsHidesTheSyncPeriodWithoutATimeout() throws Exception {
        SiteFixture.install(app);
        // Without the query_status_timeout row, the sync-period row is hidden; the activity is
        // started directly because DEMO is already active.
        exec("DELETE FROM site_state WHERE key = 'query_status_timeout'");
        GeneralSettingsActivity settings = start(GeneralSettingsActivity.class, new Intent(app, GeneralSettingsActivity.class));
        assertEquals(View.GONE, settings.findViewById(R.id.rowSiteInfSyncStngs).getVisibility());
    }

    @Test
    public void generalSettingsInfoToggleStoresEnableInfoButton() throws Exception {
        GeneralSettingsActivity settings = settingsOfDemo();
        // The sample data has the info button enabled, so the first tap stores 0 and the second
        // stores 1.
        View toggle = settings.findViewById(R.id.tglbtnSiteInf);
        toggle.performClick();
        assertEquals("0", query("SELECT enable_info_button FROM site_environment"));
        toggle.performClick();
        assertEquals("1", query("SELECT enable_info_button FROM site_environment"));
    }

    @Test
    public void changingTheUserNameOfAReceivedSitePurgesIt() throws Exception {
        GeneralSettingsActivity settings = settingsOfDemo();
        // marked as SiteListActivity marks a site received over Bluetooth
        Site demo = new Site();
        demo.setOutsideUrl("http://127.0.0.1:9/");
        // Only the outside URL is set on the record that is written as received.
        PreferencesUtility.getInstance().writeReceivedSite(demo);
        EditText user = settings.findViewById(R.id.etrSiteInfUName);
        // The change is made with the name field focused, then focus moves to the password field
        // instead of Done being tapped.
        user.requestFocus();
        user.setText("other");
        settings.findViewById(R.id.etrSiteInfPasw).requestFocus();
        // Polls every 10 ms, stopping once two dialogs have been shown or after 1000 rounds,
        // roughly ten seconds, which gives work off the main thread time to post them.
        for (int i = 0; i < 1000 && ShadowDialog.getShownDialogs().size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog purged = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alertviewSitePurgedDataMessage), shadowOf(purged).getMessage().toString());
        // other|1|0 means the new name is saved, site_purged is set and the session id has gone
        // from the 1 that install wrote to 0.
        assertEquals("other|1|0", query("SELECT username||'|'||site_purged||'|'||session_id FROM site_sync_config"));
        // the purge keeps the site environment, the sync config and the static message queue
        assertEquals("site_environment,site_sync_config,v_message_queue_static", query("SELECT group_concat(name)"
                + " FROM (SELECT name FROM sqlite_master WHERE name <> 'android_metadata' ORDER BY name)"));
    }

    @Test
    public void dateFormatListsTheFormatsAndStoresATap() throws Exception {
        GeneralSettingsActivity settings = settingsOfDemo();
        // MM/DD/YYYY is shown first, and entry 0 of the list carries the check mark.
        assertEquals("MM/DD/YYYY", ((TextView) settings.findViewById(R.id.format)).getText().toString());
        settings.findViewById(R.id.rowDataFormat).performClick();
        PrefferedDataFormatActivity formats = start(PrefferedDataFormatActivity.class, next(PrefferedDataFormatActivity.class));
        ListView list = formats.findViewById(R.id.formatList);
        assertEquals(3, list.getChildCount());
        assertEquals("YYYY-MM-DD", ((TextView) list.getChildAt(2).findViewById(R.id.formatItemId)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imageFormatedDate).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.imageFormatedDate).getVisibility());
        list.getChildAt(2).findViewById(R.id.formatItemIdLayout).performClick();
        // Tapping the third entry stores its index, 2, and closes the list.
        assertEquals("2", query("SELECT value FROM user_preference WHERE key = 'date_format'"));
        assertTrue(formats.isFinishing());
    }

    /**
     * install leaves DEMO active, so only its row shows the check; tapping ZED makes ZED active
     * and closes the picker.
     */
    @Test
    public void sitePickerChecksTheActiveSiteAndATapMakesAnotherActive() throws Exception {
        SiteFixture.install(app);
        sites.addSite("ZED", app.getDir("ZED", 0).getAbsolutePath());
        PINScreenActivity pin = start(PINScreenActivity.class, new Intent(app, PINScreenActivity.class));
        pin.findViewById(R.id.rowPinScrSite).performClick();
        SitePickerActivity picker = start(SitePickerActivity.class, next(SitePickerActivity.class));
        TableLayout table = picker.findViewById(R.id.tablePckrSites);
        assertEquals(Arrays.asList(SiteFixture.SITE_CODE, "ZED"), rows(table));
        assertEquals(View.VISIBLE, row(table, SiteFixture.SITE_CODE).findViewById(R.id.imgCheck).getVisibility());
        assertEquals(View.INVISIBLE, row(table, "ZED").findViewById(R.id.imgCheck).getVisibility());
        row(table, "ZED").performClick();
        assertEquals("ZED", sites.getActiveSiteName());
        assertTrue(picker.isFinishing());
    }

    /**
     * With the sample site installed, the versions and support differ from the no-site fallback;
     * device model and OS come from Build as Robolectric reports them.
     */
    @Test
    public void aboutShowsVersionsDeviceAndSupport() throws Exception {
        GeneralSettingsActivity settings = settingsOfDemo();
        settings.findViewById(R.id.rowSiteInfAbout).performClick();
        AboutSiteActivity about = start(AboutSiteActivity.class, next(AboutSiteActivity.class));
        assertEquals("1.0.0", text(about, R.id.etrSiteAboutStVers));
        assertEquals("1.0", text(about, R.id.etrSiteAboutAppVers));
        assertEquals("1", text(about, R.id.etrSiteAboutBldVers));
        assertEquals(Build.MODEL, text(about, R.id.etrSiteAboutDevMod));
        assertEquals(Build.VERSION.RELEASE, text(about, R.id.etrSiteAboutOS));
        assertEquals("1-800-555-0199", text(about, R.id.etrSiteAboutSup));
    }

    /**
     * toString leaves the password out, and equals treats two Sites with no fields set as equal
     * but one with a password as different.
     */
    @Test
    public void siteStringHidesThePasswordAndSitesWithUnsetFieldsCompare() {
        Site site = new Site();
        site.setPassword(SiteFixture.PASSWORD);
        assertFalse(site.toString().contains(SiteFixture.PASSWORD));
        assertFalse(new Site().equals(site));
        assertTrue(new Site().equals(new Site()));
    }

    /**
     * Label text of the view with that id; fails if the view is missing or is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
