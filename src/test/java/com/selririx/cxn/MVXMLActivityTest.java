/*
 * Opens screens of the installed sample site in MVXMLActivity and checks the views they produce.
 * The checks cover label text, colour and size, image and bar placement in pixels, and what
 * clicks, long clicks and failing SQL do to the site database. Each test reinstalls the site,
 * opens a screen by file name through SiteFixture, finds views by type and text, and reads tables
 * back through query. Tests that need their own markup write a screen file first and then open it.
 */
package com.selririx.cxn;

import static com.selririx.cxn.SiteFixture.query;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selririx.cxn.app.db.DBCustom;
import com.selririx.mvf.db.DBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The sample site's index.mvxml as MVXMLActivity shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class MVXMLActivityTest {

    private MVXMLActivity activity;

    @Before
    public void installSite() throws Exception {
        SiteFixture.reset();
        // Every test starts from a freshly installed site, so counters and logs begin empty.
        SiteFixture.installUnlocked();
    }

    private void open(String fileName) {
        // Keeps the created activity for find and for the finishing check after the error dialog.
        activity = SiteFixture.open(fileName).get();
    }

    private <T extends View> T find(Class<T> type, String text) {
        // Searches only the current activity. A null text is passed where the wanted view has no
        // text to match by, as for the image.
        return SiteFixture.find(type, activity, text);
    }

    private static String counter() {
        // Reads both counters as one string such as 1,0, so a single assert covers clicks and
        // holds.
        return query("SELECT clicks || ',' || holds FROM click_counter");
    }

    @Test
    public void labelTakesTextColourAndSizeFromADataSet() {
        open("index.mvxml");
        TextView name = find(TextView.class, "Alice Smith");
        assertEquals(Color.parseColor("#CC0000"), name.getCurrentTextColor());
        // getTextSize returns pixels as a float, so the size is compared with a small tolerance.
        assertEquals(18f, name.getTextSize(), 0.01f);
    }

    @Test
    public void labelWithoutHeightOnTheScreenItselfIsDrawn() throws Exception {
        // Only x, y, a width and needSizeHeightToFit are given, and the label must still be
        // created with its text.
        SiteFixture.writeScreen("note.mvxml",
                "<label x=\"3%\" y=\"10px\" width=\"94%\" needSizeHeightToFit=\"1\" text=\"Free text\"/>");
        open("note.mvxml");
        assertEquals("Free text", find(TextView.class, "Free").getText().toString());
    }

    @Test
    public void nullColumnOfARowShowsEmptyNotTheOuterValue() throws Exception {
        // Row b's v is NULL, so it must render empty inside the brackets rather than fall back to
        // a's value of outer.
        SiteFixture.writeScreen("rows.mvxml",
                "<dataSet name=\"a\">SELECT 'outer' AS v</dataSet><dataSet name=\"b\">SELECT NULL AS v</dataSet>"
                + "<label x=\"0\" y=\"0\" width=\"100%\" height=\"30px\" text=\"{{#a}}{{#b}}[{{v}}]{{/b}}{{/a}}\"/>");
        open("rows.mvxml");
        assertEquals("[]", find(TextView.class, "[").getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void labelsWithABadTemplateNoWidthOrTooNarrowForTheEllipsisAreDrawn() throws Exception {
        // A template that does not compile, a missing width and a 2 px width each must not stop
        // the screen. Last, placed below them all, shows that later labels are still built.
        SiteFixture.writeScreen("labels.mvxml",
                "<label x=\"0\" y=\"0\" width=\"100%\" height=\"30px\" text=\"{{#open}}Bad\"/>"
                + "<label x=\"0\" y=\"40px\" height=\"100px\" text=\"No width\"/>"
                // two lines of 2 px, too narrow for "..." alone
                + "<label x=\"0\" y=\"150px\" width=\"2px\" height=\"40px\" text=\"Narrow\"/>"
                + "<label x=\"0\" y=\"260px\" width=\"100%\" height=\"30px\" text=\"Last\"/>");
        open("labels.mvxml");
        assertEquals("No width", find(TextView.class, "No").getText().toString());
        find(TextView.class, "Last");
        // The label whose template failed is found with null text and shows empty text.
        assertEquals("", find(TextView.class, null).getText().toString());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void leftItemIsSixtyDpWide() {
        open("index.mvxml");
        // At hdpi one dp is 1.5 px, so a 60 dp item gives a 90 px container.
        assertEquals(90, ((View) find(Button.class, "Back").getParent()).getWidth());
    }

    @Test
    public void failedStatementOfADatabaseThatThrowsStillEndsAndClosesIt() {
        // DBCustom is chosen as the database class before the screen opens, so the bad statement
        // runs against it.
        DBManager.initClassNameDB(DBCustom.class.getName(), RuntimeEnvironment.getApplication());
        open("index.mvxml");
        try {
            find(Button.class, "Run a bad statement").performClick();
        } catch (RuntimeException expected) {
        }
        // Whatever the click threw, the database must be closed afterwards.
        assertFalse(DBManager.getInstance().getDataBase().isOpen());
    }

    @Test
    public void imageShowsTheSiteFileAtItsPlace() {
        open("index.mvxml");
        ImageView image = find(ImageView.class, null);
        BitmapDrawable logo = (BitmapDrawable) image.getDrawable();
        assertNotNull(logo);
        // The drawable keeps the site file's own 24 px bitmap width, while the view itself is laid
        // out at 48 px.
        assertEquals(24, logo.getBitmap().getWidth());
        // x="3%" y="94px" width="48px" height="48px" on a 320 px wide screen
        assertEquals(new Rect(9, 94, 57, 142), new Rect(image.getLeft(), image.getTop(), image.getRight(), image.getBottom()));
    }

    @Test
    public void barHoldsItsItemsAndTitle() {
        open("index.mvxml");
        ViewGroup bar = (ViewGroup) find(TextView.class, "Sample site").getParent();
        View back = find(Button.class, "Back");
        View edit = find(Button.class, "Edit");
        // The bar spans the full 320 px screen with a two-colour gradient background.
        assertEquals(320, bar.getWidth());
        assertArrayEquals(new int[] { Color.parseColor("#3366CC"), Color.parseColor("#003399") },
                ((GradientDrawable) bar.getBackground()).getColors());
        // Back's container starts at the bar's left edge, and Edit's container ends at its right
        // edge.
        assertEquals(0, ((View) back.getParent()).getLeft());
        assertEquals(bar.getWidth(), ((View) edit.getParent()).getRight());
        assertEquals(Color.WHITE, find(TextView.class, "Sample site").getCurrentTextColor());
    }

    @Test
    public void clickRunsExecuteSqlAndShowsTheNewValue() {
        open("index.mvxml");
        find(TextView.class, "Clicks: 0, holds: 0");
        find(Button.class, "Count").performClick();
        // Idling runs the posted refresh, so the label shows the new count before it is searched
        // for.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1,0", counter());
        find(TextView.class, "Clicks: 1, holds: 0");
    }

    @Test
    public void badStatementRunsOnErrorWithTheError() {
        open("index.mvxml");
        find(Button.class, "Run a bad statement").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String error = find(TextView.class, "Error ").getText().toString();
        // The onError label gets the SQLite code and message. The counter stays untouched, and
        // errlog gets a row with code 1.
        assertTrue(error, error.startsWith("Error 1: no such table: missing_table"));
        assertEquals("0,0", counter());
        assertEquals("1", query("SELECT code FROM errlog"));
    }

    @Test
    public void longClickRunsOnHold() {
        open("index.mvxml");
        find(Button.class, "Count").performLongClick();
        // A long click runs only the hold statement, so clicks stays at 0.
        assertEquals("0,1", counter());
    }

    @Test
    public void missingScreenShowsTheErrorDialog() {
        open("missing.mvxml");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A screen file that does not exist brings up the resync message, and pressing the
        // positive button finishes the activity once the looper runs.
        assertEquals("Can't parse census screen. Please resync.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
