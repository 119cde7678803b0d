/*
 * Moves between the sample site's screens and checks each route: the tab menu, pushing details
 * from the list and leaving it by back or pop, a long back to the PIN screen, logout, sync events
 * and reparsing a changed screen file. Each test watches the intents an activity starts and
 * follows them past BufferActivity with next. It also inspects the static
 * CxnApplication.activityStack and tabBarScreen, which hold the screens pushed so far. Helpers
 * change the patient table or the screen file on disk, so the tests can see a refresh in the
 * views.
 */
package com.selririx.cxn;

import static com.selririx.cxn.SiteFixture.find;
import static com.selririx.cxn.SiteFixture.open;
import static com.selririx.cxn.SiteFixture.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.selririx.cxn.sync.SyncModule;
import com.selririx.mvf.db.DBManager;
import com.selririx.mvf.db.IDataBase;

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
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;

/**
 * Moving between the sample site's patient screens: tabs, push and pop, back, logout, sync events.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private File site;

    @Before
    public void installSite() throws Exception {
        SiteFixture.reset();
        // Keeps the site folder so that retitle can edit patientList.mvxml in place.
        site = SiteFixture.installUnlocked();
    }

    /** The intent of the next activity that from started, followed through BufferActivity. */
    private Intent next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Tab switches and pops go through BufferActivity. Creating it runs its own start, so the
        // caller gets the real target screen's intent, or null if nothing was started.
        if (intent != null && BufferActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(Robolectric.buildActivity(BufferActivity.class, intent).setup().get())
                    .getNextStartedActivity();
        }
        return intent;
    }

    private Menu menu(MVXMLActivity activity) {
        // Opening the menu posts work, so the looper is idled before the shadow's menu is read.
        activity.openOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu();
    }

    @Test
    public void tabsShowInTheMenuAndOpenTheirScreens() {
        MVXMLActivity list = open("patientList.mvxml").get();
        Menu menu = menu(list);
        // patientList gives two tabs in this order.
        assertEquals(2, menu.size());
        assertEquals("Patients", menu.getItem(0).getTitle().toString());
        assertEquals("Details", menu.getItem(1).getTitle().toString());
        // The Details item's icon bitmap is 32 px wide.
        assertEquals(32, ((BitmapDrawable) menu.getItem(1).getIcon()).getBitmap().getWidth());

        // Choosing the tab that is already showing does nothing: the list stays open and no
        // activity starts.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertFalse(list.isFinishing());
        assertNull(shadowOf(list).getNextStartedActivity());

        // Choosing another tab updates tab_visit once and keeps the list on activityStack. It then
        // finishes the list and reaches patientDetails through BufferActivity.
        menu.performIdentifierAction(menu.getItem(1).getItemId(), 0);
        assertEquals(1, Integer.parseInt(query("SELECT visits FROM tab_visit")));
        assertEquals("patientList.mvxml", CxnApplication.activityStack.peek().getFileName());
        assertTrue(list.isFinishing());
        assertEquals(BufferActivity.class.getName(),
                shadowOf(list).peekNextStartedActivity().getComponent().getClassName());
        assertEquals("patientDetails.mvxml", next(list).getStringExtra(MVXMLActivity.FILE_NAME));
    }

    @Test
    public void pushBackAndPopMoveBetweenScreens() {
        MVXMLActivity list = open("patientList.mvxml").get();
        // Scrolls to row 1 so the test can later check that the list comes back at the same
        // position.
        find(ListView.class, list, null).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        find(TextView.class, list, "Open").performClick();
        MVXMLActivity details = open(next(list)).get();
        assertEquals("patientDetails.mvxml", details.getIntent().getStringExtra(MVXMLActivity.FILE_NAME));

        back(details);
        assertTrue(details.isFinishing());
        // Back from a pushed screen reopens the list at its saved scroll position and leaves the
        // stack empty.
        list = open(next(details)).get();
        assertEquals("patientList.mvxml", list.getIntent().getStringExtra(MVXMLActivity.FILE_NAME));
        assertEquals(1, find(ListView.class, list, null).getFirstVisiblePosition());
        assertTrue(CxnApplication.activityStack.isEmpty());

        find(TextView.class, list, "Open").performClick();
        details = open(next(list)).get();
        find(TextView.class, details, "Notes").performClick();
        MVXMLActivity notes = open(next(details)).get();
        // the list's tabs go with the screens pushed after it, but notes hides its tab bar
        assertEquals(2, menu(details).size());
        assertEquals(0, menu(notes).size());
        // While notes is showing, both the list and details sit on the stack.
        assertEquals(2, CxnApplication.activityStack.size());
        // the back button of the notes' bar pops two screens
        back(notes);
        // After the two pops, the next screen is the list itself and the stack is empty.
        assertEquals("patientList.mvxml", next(notes).getStringExtra(MVXMLActivity.FILE_NAME));
        assertTrue(CxnApplication.activityStack.isEmpty());
    }

    @Test
    public void longBackOpensThePinScreenWhichOpensTheApp() {
        MVXMLActivity list = open("patientList.mvxml").get();
        find(TextView.class, list, "Open").performClick();
        MVXMLActivity details = open(next(list)).get();
        // A down event followed by a repeat flagged FLAG_LONG_PRESS, one second later, counts as a
        // long back. It must clear the stack, finish details and start the PIN screen.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        details.dispatchKeyEvent(down);
        details.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 1000, 1,
                KeyEvent.FLAG_LONG_PRESS));
        assertTrue(CxnApplication.activityStack.isEmpty());
        assertTrue(details.isFinishing());
        Intent pin = shadowOf(details).getNextStartedActivity();
        assertEquals(PINScreenActivity.class.getName(), pin.getComponent().getClassName());

        Application app = RuntimeEnvironment.getApplication();
        // The PIN screen binds SyncModule, so the binding is set up before the PIN screen is
        // created.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncModule.class),
                Robolectric.buildService(SyncModule.class).create().get().onBind(null));
        Activity pinScreen = Robolectric.buildActivity(PINScreenActivity.class, pin).setup().get();
        // Without any PIN typed here, the PIN screen goes on to index.mvxml.
        Intent opened = shadowOf(pinScreen).getNextStartedActivity();
        assertEquals(MVXMLActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("index.mvxml", opened.getStringExtra(MVXMLActivity.FILE_NAME));
    }

    @Test
    public void logoutFinishesTheOpenScreens() {
        MVXMLActivity index = open("index.mvxml").get();
        MVXMLActivity list = open("patientList.mvxml").get();
        find(TextView.class, list, "Open").performClick();
        // Logging out from the list must finish every open screen, including index below it, and
        // clear both statics.
        find(TextView.class, list, "Log out").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isFinishing());
        assertTrue(index.isFinishing());
        assertTrue(CxnApplication.activityStack.isEmpty());
        assertNull(CxnApplication.tabBarScreen);
    }

    @Test
    public void commandOfTheScreenItselfRunsWhenItOpens() throws Exception {
        // The screen holds nothing but a command, so opening it must run that logout, which
        // finishes index.
        SiteFixture.writeScreen("logout.mvxml", "<cxnLogout/>");
        MVXMLActivity index = open("index.mvxml").get();
        open("logout.mvxml");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(index.isFinishing());
    }

    private void rename(String name) {
        // Opens and closes the shared database around the single update, so patient 1's name
        // differs before each event.
        IDataBase db = DBManager.getInstance().getDataBase();
        db.open();
        ContentValues values = new ContentValues();
        values.put("name", name);
        db.update("patient", values, "id = 1");
        db.close();
    }

    /** Success, stop and error, each sent from a worker thread as the sync sends them. */
    @Test
    public void syncEventsRefreshTheScreenAndShowTheDialog() throws Exception {
        MVXMLActivity list = open("patientList.mvxml").get();
        final SyncModule sync = Robolectric.buildService(SyncModule.class).create().get();
        // Each row holds the event code for makeEvent, its argument, and text that must appear in
        // the dialog's title or message.
        String[][] events = {
                { "4", "DEMO", list.getString(R.string.iSynco_succesful_finished2) },
                { "2", "Sync stopped", "Sync stopped" },
                { "3", "18", list.getString(R.string.eForbiddenError) } };
        for (final String[] event : events) {
            rename("Patient " + event[0]);
            // makeEvent runs on a thread other than the main one. join and then idle let the
            // refresh and the dialog it posts run before the asserts.
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    sync.makeEvent(Integer.parseInt(event[0]), event[1]);
                }
            });
            worker.start();
            worker.join();
            shadowOf(Looper.getMainLooper()).idle();
            // Finding the new patient name shows that the screen reloaded from the database.
            find(TextView.class, list, "Patient " + event[0]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            String shown = shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage();
            assertTrue(shown, shown.contains(event[2]));
        }
    }

    @Test
    public void rotationAndResumeParseAChangedScreenAgain() throws Exception {
        ActivityController<MVXMLActivity> controller = open("patientList.mvxml");
        MVXMLActivity list = controller.get();
        retitle("Open", "Open one");
        // A landscape change keeps the same activity instance, but the screen is rebuilt from the
        // changed file.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(list, controller.get());
        find(TextView.class, list, "Open one");

        retitle("Open one", "Open two");
        // Pause and resume also reparse the changed file, and a wait dialog shows until the looper
        // has run for 500 ms.
        controller.pause().resume();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        find(TextView.class, list, "Open two");
        assertFalse(wait.isShowing());
    }

    private void retitle(String from, String to) throws IOException {
        // Swaps only the text attribute whose value matches from, editing the file on disk
        // directly.
        Path file = new File(site, "patientList.mvxml").toPath();
        Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replace("text=\"" + from + "\"", "text=\"" + to + "\"").getBytes(StandardCharsets.UTF_8));
        // a new time even where the file system counts whole seconds
        Files.setLastModifiedTime(file, FileTime.fromMillis(Files.getLastModifiedTime(file).toMillis() + 2000));
    }

    private void back(Activity activity) {
        // A down and then an up, as a real key press sends them; idling runs whatever back posts.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
