/*
 * Exercises PINScreenActivity, PinEditorActivity and AppLockTimer on an installed sample site. The
 * cases are right and wrong PINs, the wrong-attempt counter in site_state, lockout with purge and
 * sync, the alerts for locked, expired or unusable sites, and the timer alarm that brings the PIN
 * screen back. setUp resets SiteFixture and the PINScreenActivity statics, binds a really created
 * SyncModule and replaces the AsyncTask executor with one that does nothing. Because of that,
 * SyncModule.isSync shows that a sync began without any network work. Tests set text in the PIN
 * field, idle the main looper, then read the next started intent, the latest dialog and the
 * database.
 */
package com.selririx.cxn;

import static com.selririx.cxn.SiteFixture.exec;
import static com.selririx.cxn.SiteFixture.query;
import static com.selririx.cxn.SiteFixture.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.selririx.cxn.app.AppLockTimer;
import com.selririx.cxn.app.db.SiteDynamicDAO;
import com.selririx.cxn.app.db.SiteStaticDAO;
import com.selririx.cxn.app.pojo.Site;
import com.selririx.cxn.sync.SyncModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The PIN screen on the sample site, the PIN editor and the lock timer.
 */
@RunWith(RobolectricTestRunner.class)
public class PinScreenTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        SiteFixture.reset();
        // These statics outlive each test in the same process, so they are cleared before each
        // one.
        PINScreenActivity.isPurging = false;
        PINScreenActivity.isPinReseted = false;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncModule.class),
                Robolectric.buildService(SyncModule.class).create().get().onBind(null));
        // a started sync stays queued: its run against a server is not part of these jobs
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        SiteFixture.install(app);
    }

    private PINScreenActivity pinScreen() {
        // A fresh PIN screen is built for each call, so a repeated attempt works on a new
        // activity.
        return start(PINScreenActivity.class, new Intent(app, PINScreenActivity.class));
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
        // Setting the text is all a test does to enter a PIN; the idle runs whatever the activity
        // posts in response.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static String title(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getTitle().toString();
    }

    private static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    private static int wrongCount() {
        // The counter is kept as text in site_state and parsed here, so a missing row would throw.
        return Integer.parseInt(query("SELECT value FROM site_state WHERE key = 'current_pin_wrong_enters_count'"));
    }

    @Test
    public void rightPinOpensTheIndexScreenAndStartsTheLockTimer() {
        PINScreenActivity pin = pinScreen();
        // No dialog at start means the site is usable and the screen is waiting for a PIN.
        assertNull(ShadowDialog.getLatestDialog());
        type(pin, R.id.etrPinScrPIN, SiteFixture.PIN);
        Intent screen = next();
        assertEquals(MVXMLActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("index.mvxml", screen.getStringExtra(MVXMLActivity.FILE_NAME));
        assertTrue(AppLockTimer.getInstance().isLockRunning());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The next alarm must fall more than 4 and at most 5 minutes from now.
        long window = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(String.valueOf(window), window > 4 * 60000 && window <= 5 * 60000);
    }

    @Test
    public void wrongPinShowsTheWrongPinAlertAndCountsTheAttempt() {
        PINScreenActivity pin = pinScreen();
        type(pin, R.id.etrPinScrPIN, "1111");
        assertEquals(app.getString(R.string.alertviewWrongPinTitle), title(ShadowAlertDialog.getLatestAlertDialog()));
        // Each wrong entry adds one to the stored counter and starts no activity.
        assertEquals(1, wrongCount());
        assertNull(next());
    }

    @Test
    public void rightPinBeforeTheLastAttemptOpensAndClearsTheCount() {
        PINScreenActivity pin = pinScreen();
        type(pin, R.id.etrPinScrPIN, "1111");
        // The alert is dismissed, then a second wrong PIN on a new screen raises the count to 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(start(PINScreenActivity.class, new Intent(app, PINScreenActivity.class)), R.id.etrPinScrPIN, "2222");
        assertEquals(2, wrongCount());
        // A right PIN with two misses on record still opens index and resets the counter to 0.
        type(pinScreen(), R.id.etrPinScrPIN, SiteFixture.PIN);
        assertEquals(MVXMLActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(0, wrongCount());
    }

    @Test
    public void rightPinOnTheLastAttemptStillSyncsExpiredContentFirst() {
        exec("UPDATE site_environment SET data_expiration_time = '2000-01-01 10:00:00'");
        // Two misses are already stored, so this right PIN is the last attempt, and the past
        // data_expiration_time makes the content expired.
        exec("UPDATE site_state SET value = 2 WHERE key = 'current_pin_wrong_enters_count'");
        type(pinScreen(), R.id.etrPinScrPIN, SiteFixture.PIN);
        // the content expired: a sync runs, and the site's screens do not open
        assertNull(next());
        assertTrue(SyncModule.isSync);
    }

    @Test
    public void lastAllowedWrongPinLocksAndPurgesTheSiteAndStartsASync() throws Exception {
        // With two misses stored, one more wrong PIN reaches the limit.
        exec("UPDATE site_state SET value = 2 WHERE key = 'current_pin_wrong_enters_count'");
        PINScreenActivity pin = pinScreen();
        // the lock runs on its own thread; the main looper is left alone meanwhile, because
        // Robolectric would answer its second bindService with a second onServiceConnected
        ((EditText) pin.findViewById(R.id.etrPinScrPIN)).setText("1111");
        // Polls up to 1000 times with 10 ms sleeps, about 10 s, for the lock thread to start the
        // sync.
        for (int i = 0; i < 1000 && !SyncModule.isSync; i++) {
            Thread.sleep(10);
        }
        assertTrue(SyncModule.isSync);
        // The lock writes 0 to pin_hash, marks the site purged and drops site tables such as
        // patient.
        assertEquals("0", query("SELECT pin_hash FROM site_environment"));
        assertEquals("1", query("SELECT site_purged FROM site_sync_config"));
        assertNull(query("SELECT name FROM sqlite_master WHERE name = 'patient'"));
        // the lock thread ends here, not in the test after this one
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // A thread is matched when PINScreenActivity appears anywhere in its stack.
            if (Arrays.toString(thread.getStackTrace()).contains(PINScreenActivity.class.getName())) {
                thread.join(10000);
            }
        }
    }

    @Test
    public void aFailedSyncAfterALockoutClosesTheLockDialog() throws Exception {
        exec("UPDATE site_state SET value = 2 WHERE key = 'current_pin_wrong_enters_count'");
        PINScreenActivity pin = pinScreen();
        ((EditText) pin.findViewById(R.id.etrPinScrPIN)).setText("1111");
        // Waits for the lock thread first, so the main-looper tasks it posts exist before they are
        // run.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (Arrays.toString(thread.getStackTrace()).contains(PINScreenActivity.class.getName())) {
                thread.join(10000);
            }
        }
        // one task at a time: idling would answer each bindService with another onServiceConnected
        for (int i = 0; i < 10 && !PINScreenActivity.isPurging; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());
        // Event 3 goes to the activity directly, as a failed sync would send it, and must close
        // the lock dialog and clear isPurging.
        pin.handleEvent(3, "13");
        assertFalse(lock.isShowing());
        assertFalse(PINScreenActivity.isPurging);
    }

    @Test
    public void siteWithPinHashZeroShowsTheLockedAlert() {
        // A pin_hash of 0, the value a lockout writes, must bring up the locked alert.
        exec("UPDATE site_environment SET pin_hash = 0");
        pinScreen();
        assertEquals(app.getString(R.string.alertviewSiteLockedTitle), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void newSiteShowsTheNoDataAlert() {
        SiteStaticDAO sites = SiteStaticDAO.getInstance(app);
        NewSiteActivity newSite = start(NewSiteActivity.class, new Intent(app, NewSiteActivity.class));
        // The active site becomes NEW, and Done is pressed with no site data synced.
        sites.setActiveSiteName("NEW");
        newSite.findViewById(R.id.btnNewSiteDone).performClick();
        pinScreen();
        assertEquals(app.getString(R.string.alertviewNoSiteDataTitle), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void expiredPinAndPinSameAsTheSiteCodeShowTheirAlerts() {
        // A change time long past makes the PIN expired, and for this alert the expected text is
        // in the message, not the title.
        exec("UPDATE site_environment SET last_pin_reset = '2000-01-01 10:00:00'");
        pinScreen();
        assertEquals(app.getString(R.string.alertviewExpiredPinTitle), message(ShadowAlertDialog.getLatestAlertDialog()));

        // A change time in the future keeps the PIN current, but a pin_hash equal to the site
        // code's hash trips prohibit_login_sameas_pin.
        exec("UPDATE site_environment SET last_pin_reset = '2099-12-31 11:00:00', prohibit_login_sameas_pin = 1, pin_hash = "
                + SiteFixture.pinHash(SiteFixture.SITE_CODE, SiteFixture.PUBLIC_KEY));
        pinScreen();
        assertEquals(app.getString(R.string.alertviewChangePinSameAsLoginPinMessage),
                message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void unreadablePinChangeTimeAndMissingOrUnreadableDataExpiryCountAsExpired() {
        // A time without the clock part is treated like an expired one.
        exec("UPDATE site_environment SET last_pin_reset = '2000-01-01'");
        pinScreen();
        assertEquals(app.getString(R.string.alertviewExpiredPinTitle), message(ShadowAlertDialog.getLatestAlertDialog()));

        SiteDynamicDAO dao = SiteDynamicDAO.getInstance(app);
        Site site = dao.getSite(SiteFixture.SITE_CODE);
        // Both null and the date-only form must make isDataExpired return true.
        for (String time : new String[] { null, "2000-01-01" }) {
            site.setDataExpirationTime(time);
            assertTrue(time, dao.isDataExpired(site));
        }
    }

    @Test
    public void newSiteSyncStartsTheSyncOnThePinScreen() {
        SiteStaticDAO.getInstance(app).setActiveSiteName("NEW");
        NewSiteActivity newSite = start(NewSiteActivity.class, new Intent(app, NewSiteActivity.class));
        ((EditText) newSite.findViewById(R.id.etrNewSiteName)).setText(SiteFixture.USER);
        ((EditText) newSite.findViewById(R.id.etrNewSitePsw)).setText(SiteFixture.PASSWORD);
        ((EditText) newSite.findViewById(R.id.etrNewSiteKey)).setText(SiteFixture.PUBLIC_KEY);
        ((EditText) newSite.findViewById(R.id.etrNewSiteInside)).setText("http://127.0.0.1:9/");
        // The fields get the fixture's credentials and an address with no server behind it; the
        // sync task never runs here in any case.
        newSite.findViewById(R.id.btnNewSiteSync).performClick();
        // The PIN screen started by Sync must begin the sync and show the initial sync progress
        // dialog.
        start(PINScreenActivity.class, next());
        assertTrue(SyncModule.isSync);
        ProgressDialog sync = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.alertviewInitSyncTitle), shadowOf(sync).getTitle().toString());
    }

    @Test
    public void lockTimerBringsThePinScreenBackOverTheSiteScreen() {
        type(pinScreen(), R.id.etrPinScrPIN, SiteFixture.PIN);
        MVXMLActivity screen = start(MVXMLActivity.class, next());
        // the authentication window (5 minutes) has passed since the timer started
        app.getSharedPreferences("lock_period_shar_pref", Context.MODE_PRIVATE).edit()
                .putLong("lockPeriod", System.currentTimeMillis() - 6 * 60000).commit();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fired by hand with lockPeriod six minutes back, the alarm finds the authentication
        // window over.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent lock = next();
        assertEquals(PINScreenActivity.class.getName(), lock.getComponent().getClassName());
        // The PIN screen receives the name of the screen that was showing.
        assertEquals("index.mvxml", lock.getStringExtra(PINScreenActivity.PREV_SCREEN));
        PINScreenActivity pin = start(PINScreenActivity.class, lock);
        type(pin, R.id.etrPinScrPIN, SiteFixture.PIN);
        // A right PIN here only finishes the PIN screen: nothing starts, the site screen stays
        // open and the timer runs again.
        assertTrue(pin.isFinishing());
        assertNull(next());
        assertFalse(screen.isFinishing());
        assertTrue(AppLockTimer.getInstance().isLockRunning());
    }

    private PinEditorActivity pinEditor() {
        GeneralSettingsActivity settings = start(GeneralSettingsActivity.class, new Intent(app, GeneralSettingsActivity.class));
        // The change-PIN row in the settings starts the editor.
        settings.findViewById(R.id.rowSiteInfUChngPin).performClick();
        return start(PinEditorActivity.class, next());
    }

    @Test
    public void pinEditorStoresTheNewPinAndTheTimeOfTheChange() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // a zone where it is afternoon now, so the time of the change needs the 24-hour clock
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks an offset that makes the local hour 14. For a utcHour of 3, (14 - 3 + 36) % 24 -
        // 12 = 11, so GMT+11 and a local hour of 14; every result lies in -12..+11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (14 - utcHour + 36) % 24 - 12)));
        try {
            PinEditorActivity editor = pinEditor();
            TextView title = editor.findViewById(R.id.lblPinEdtrEnter);
            // The editor asks for the old PIN, then the new one, then the new one again, and its
            // title changes after each step.
            type(editor, R.id.etrPinEdtrPIN, SiteFixture.PIN);
            assertEquals(app.getString(R.string.enterNewPIN), title.getText().toString());
            type(editor, R.id.etrPinEdtrPIN, "1357");
            assertEquals(app.getString(R.string.re_enterNewPIN), title.getText().toString());
            type(editor, R.id.etrPinEdtrPIN, "1357");
            assertTrue(editor.isFinishing());
            // The stored hash must be the new PIN's hash with the site's public key.
            assertEquals(String.valueOf(SiteFixture.pinHash("1357", SiteFixture.PUBLIC_KEY)),
                    query("SELECT pin_hash FROM site_environment"));
            // Parsing with HH and requiring the result within one minute of now checks that the
            // afternoon time was written on the 24-hour clock.
            Date changed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(query("SELECT last_pin_reset FROM site_environment"));
            assertTrue(Math.abs(System.currentTimeMillis() - changed.getTime()) < 60000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void pinEditorRefusesProhibitedRepeatingAndUnchangedPins() {
        PinEditorActivity editor = pinEditor();
        type(editor, R.id.etrPinEdtrPIN, SiteFixture.PIN);
        // The cases are a prohibited sequence, a repeated digit and the old PIN again. Each gets
        // its own message and sends the editor back to asking for a new PIN.
        String[][] cases = {
                {"1234", app.getString(R.string.pin_prohibit_pin_error)},
                {"7777", app.getString(R.string.pin_repeating_error_msg)},
                {SiteFixture.PIN, app.getString(R.string.pin_the_same_msg)}};
        for (String[] c : cases) {
            type(editor, R.id.etrPinEdtrPIN, c[0]);
            assertEquals(c[0], c[1], message(ShadowAlertDialog.getLatestAlertDialog()));
            assertEquals(app.getString(R.string.enterNewPIN),
                    ((TextView) editor.findViewById(R.id.lblPinEdtrEnter)).getText().toString());
        }
        // None of the refused PINs changed the stored hash.
        assertEquals(String.valueOf(SiteFixture.pinHash(SiteFixture.PIN, SiteFixture.PUBLIC_KEY)),
                query("SELECT pin_hash FROM site_environment"));
    }

    @Test
    public void pinEditorShowsWrongPinForAWrongOldPinAndAMismatchedRepeat() {
        PinEditorActivity editor = pinEditor();
        // A wrong old PIN brings up the wrong-PIN alert. After the right old PIN, a repeat that
        // differs from the new PIN gets the same alert and leaves the hash as it was.
        type(editor, R.id.etrPinEdtrPIN, "9999");
        assertEquals(app.getString(R.string.alertviewWrongPinTitle), title(ShadowAlertDialog.getLatestAlertDialog()));
        type(editor, R.id.etrPinEdtrPIN, SiteFixture.PIN);
        type(editor, R.id.etrPinEdtrPIN, "1357");
        type(editor, R.id.etrPinEdtrPIN, "1358");
        AlertDialog mismatch = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alertviewWrongPinTitle), title(mismatch));
        assertFalse(editor.isFinishing());
        assertEquals(String.valueOf(SiteFixture.pinHash(SiteFixture.PIN, SiteFixture.PUBLIC_KEY)),
                query("SELECT pin_hash FROM site_environment"));
    }
}
