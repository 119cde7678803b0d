/*
 * Robolectric tests that open the sample site's beds.mvxml, plus one screen written inline, and
 * check what MVXMLActivity draws from the bed and ward tables. Each test starts from a freshly
 * reset and installed site, opens a screen through SiteFixture, then reads the views back with the
 * small helpers below. Tests that expect a redraw call pause and then resume on the controller,
 * and idle the main looper for a second before looking the views up again. Database effects are
 * read back with count, which parses the text that SiteFixture.query returns.
 */
package com.selririx.mvf;

import static com.selririx.cxn.SiteFixture.all;
import static com.selririx.cxn.SiteFixture.exec;
import static com.selririx.cxn.SiteFixture.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selririx.cxn.MVXMLActivity;
import com.selririx.cxn.R;
import com.selririx.cxn.SiteFixture;
import com.selririx.mvf.parser.beans.command.onIndexChanged;
import com.selririx.mvf.utility.strategy.table.TableScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The sample site's beds.mvxml: a table with a cellSequence of beds and a radioGroup of wards.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Set by open or directly by a test; the redraw tests need it to pause and resume the same
     * activity.
     */
    private ActivityController<MVXMLActivity> controller;

    @Before
    public void installSite() throws Exception {
        // Reset runs before installUnlocked, so every test opens the site as that install leaves
        // it.
        SiteFixture.reset();
        SiteFixture.installUnlocked();
    }

    private void open() {
        controller = SiteFixture.open("beds.mvxml");
    }

    /**
     * Delegates to SiteFixture.find with a null third argument; tests use it for the first view of
     * a type on the screen.
     */
    private <T extends View> T first(Class<T> type) {
        return SiteFixture.find(type, controller.get(), null);
    }

    /**
     * In a beds row, index 0 is the patient name ("Alice Smith") and index 1 is the "Bed n" label,
     * going by the assertions below.
     */
    private String text(View row, int index) {
        return all(TextView.class, row).get(index).getText().toString();
    }

    private static int count(String sql) {
        // Throws NumberFormatException if the query text is not a whole number.
        return Integer.parseInt(query(sql));
    }

    /** The bed of each shown row matches its position, and so do its name and image. */
    private void assertRowsFilled(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Positions are 0-based and bed ids 1-based: with position 5 first on screen, child 0
            // must show "Bed 6".
            int bed = list.getFirstVisiblePosition() + i + 1;
            assertEquals("Bed " + bed, text(row, 1));
            ImageView icon = all(ImageView.class, row).get(0);
            // Only beds 1 to 3 carry an image; for example, bed 2 needs a drawable and bed 4 must
            // have none.
            assertEquals("bed " + bed, bed <= 3, icon.getDrawable() != null);
        }
    }

    @Test
    public void cellSequenceOfManyRowsIsAListRefilledForEachPosition() {
        open();
        ListView list = first(ListView.class);
        // Ten beds means ten adapter items, although only some rows exist as children at once.
        assertTrue(list.getAdapter() instanceof ExtendedAdapter);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Alice Smith", text(list.getChildAt(0), 0));
        assertRowsFilled(list);

        // rows scrolled off are handed back to the adapter for the rows scrolled in
        for (int i = 0; i < 3; i++) {
            list.scrollListBy(120);
        }
        // Idling runs the layout passes that the scroll posted, so the first visible position and
        // the rows' contents are current.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, list.getFirstVisiblePosition());
        // Position 5 is the sixth bed, whose patient is Frank Green.
        assertEquals("Frank Green", text(list.getChildAt(0), 0));
        assertRowsFilled(list);
    }

    @Test
    public void buttonAndFishboneLabelOfARowHandedToAnotherPositionShowThatRow() throws Exception {
        // Each cell has a button and a fishbone label, both reading "Bed {{id}}". The 240px table
        // holds about four 60px cells, so scrolling makes rows be reused for other positions.
        SiteFixture.writeScreen("bedButtons.mvxml", "<dataSet name=\"beds\">SELECT id FROM bed ORDER BY id</dataSet>"
                + "<table x=\"0\" y=\"0\" width=\"100%\" height=\"240px\"><cellSequence dataProvider=\"beds\">"
                + "<cell height=\"60px\"><button x=\"0\" y=\"0\" width=\"100%\" height=\"60px\" text=\"Bed {{id}}\"/>"
                + "<fishboneLayout x=\"0\" y=\"0\" width=\"50%\" height=\"60px\"><label x=\"0\" y=\"0\" width=\"100%\""
                + " height=\"20px\" text=\"Bed {{id}}\"/></fishboneLayout></cell></cellSequence></table>");
        controller = SiteFixture.open("bedButtons.mvxml");
        ListView list = first(ListView.class);
        for (int i = 0; i < 3; i++) {
            list.scrollListBy(120);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Index 0 is the button, which is a TextView subclass, and index 1 is the label inside
            // the fishboneLayout.
            assertEquals("Bed " + (list.getFirstVisiblePosition() + i + 1), text(list.getChildAt(i), 0));
            assertEquals("Bed " + (list.getFirstVisiblePosition() + i + 1), text(list.getChildAt(i), 1));
        }
    }

    @Test
    public void tapOnARowRunsItsOnClickAndTheRedrawKeepsThePosition() {
        open();
        ListView list = first(ListView.class);
        // With position 5 on top, child 2 is position 7, which is bed 8, hence the id in the query
        // below.
        list.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(2);
        ((ViewGroup) row).getChildAt(0).performClick();
        assertEquals(1, count("SELECT taps FROM bed WHERE id = 8"));

        // the activity draws its screen again 500 ms after it resumes
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView redrawn = first(ListView.class);
        // The redraw must keep the scroll position that setSelection set, rather than return to
        // the top.
        assertEquals(5, redrawn.getFirstVisiblePosition());
        assertRowsFilled(redrawn);
    }

    @Test
    public void cellSequenceOfTwoRowsLaysItsCellsOutInTheTableScrollView() {
        // Leaves only beds 1 and 10, and two rows are laid out without a ListView.
        exec("DELETE FROM bed WHERE id BETWEEN 2 AND 9");
        open();
        assertEquals(0, all(ListView.class, controller.get().findViewById(R.id.content)).size());
        TableScrollView scroll = first(TableScrollView.class);
        // The cells sit in a LinearLayout two levels inside the TableScrollView.
        LinearLayout cells = (LinearLayout) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
        assertEquals(2, cells.getChildCount());
        assertEquals("Alice Smith", text(cells.getChildAt(0), 0));
        assertEquals("Bed 10", text(cells.getChildAt(1), 1));
        // The second cell starts 60px down, right below the first.
        assertEquals(60, cells.getChildAt(1).getTop());
        assertNotNull(all(ImageView.class, cells.getChildAt(0)).get(0).getDrawable());
        // Bed 10 has no image, as with every bed above 3.
        assertNull(all(ImageView.class, cells.getChildAt(1)).get(0).getDrawable());
    }

    @Test
    public void imageOfARowAndRadioGroupTakeTheirPlacesWhenTheScreenOpens() {
        open();
        View icon = all(ImageView.class, first(ListView.class)).get(0);
        View group = first(RadioGroup.class);
        // Rect takes left, top, right, bottom: a 48 by 48 icon placed at (4, 6) within its row.
        assertEquals(new Rect(4, 6, 52, 54), new Rect(icon.getLeft(), icon.getTop(), icon.getRight(), icon.getBottom()));
        // The radio group is 300 wide and 150 tall, placed at (9, 250).
        assertEquals(new Rect(9, 250, 309, 400), new Rect(group.getLeft(), group.getTop(), group.getRight(), group.getBottom()));
    }

    @Test
    public void onIndexChangedTellsOnlyItsOwnListeners() {
        // An array so the lambda can change the count.
        int[] told = new int[1];
        new onIndexChanged().addListener(() -> told[0]++);
        // A second instance is notified, so the count stays 0 only if listeners are kept per
        // instance.
        new onIndexChanged().notifyListeners();
        assertEquals(0, told[0]);
    }

    @Test
    public void radioGroupShowsARowEachAndOnIndexChangedRunsOnATap() {
        open();
        RadioGroup group = first(RadioGroup.class);
        assertEquals(3, group.getChildCount());
        RadioButton south = (RadioButton) group.getChildAt(1);
        assertEquals("South", south.getText().toString());
        // South, the second of three wards, starts checked.
        assertEquals(south.getId(), group.getCheckedRadioButtonId());

        group.getChildAt(2).performClick();
        assertTrue(((RadioButton) group.getChildAt(2)).isChecked());
        // Tapping the third button marks ward 3 as the selected one in the database.
        assertEquals(3, count("SELECT id FROM ward WHERE selected = 1"));

        // drawn again, the group still shows a button for each row
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RadioGroup redrawn = first(RadioGroup.class);
        assertEquals(3, redrawn.getChildCount());
        // After the redraw the checked button is still the third, as read back from the selected
        // ward.
        assertEquals(redrawn.getChildAt(2).getId(), redrawn.getCheckedRadioButtonId());
    }
}
