/*
 * Robolectric tests of web.mvxml, search.mvxml and a few screens written inline, as MVXMLActivity
 * shows them. A test opens a screen through SiteFixture, then advances the main looper's clock
 * with wait so that posted work, such as loading htmlContent or a delayed onTextChanged, gets run.
 * Web links are checked by calling the WebViewClient's shouldOverrideUrlLoading or onPageFinished
 * directly and reading the results from Robolectric shadows: started intents, the latest alert
 * dialog, and what the web view was given to load. Database effects are read back with rows from
 * the database that DBManager holds.
 */
package com.selririx.mvf;

import static com.selririx.cxn.SiteFixture.all;
import static com.selririx.cxn.SiteFixture.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selririx.cxn.MVXMLActivity;
import com.selririx.cxn.R;
import com.selririx.cxn.SiteFixture;
import com.selririx.mvf.db.DBManager;
import com.selririx.mvf.db.IDataBase;
import com.selririx.mvf.utility.strategy.table.TableScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

/**
 * The sample site's web.mvxml (webView, htmlContent, screenRequest, executeJavaScript,
 * diShowMailScreen) and search.mvxml (textField, onTextChanged, onShouldReplaceString,
 * fishboneLayout) as MVXMLActivity shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAndTextInputTest {

    private MVXMLActivity activity;
    /**
     * The installed site directory; the expected base URL of pages is built from its absolute
     * path.
     */
    private File site;

    @Before
    public void installSite() throws Exception {
        SiteFixture.reset();
        site = SiteFixture.installUnlocked();
    }

    private void open(String fileName) {
        activity = SiteFixture.open(fileName).get();
    }

    private void wait(int millis) {
        // Runs every main-looper task that falls due within the given time, so the delay tests
        // hinge on these exact sums.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The web page once htmlContent has loaded it. */
    private WebView openPage() {
        open("web.mvxml");
        // 100 ms is enough for htmlContent to have been handed to the web view.
        wait(100);
        return find(WebView.class, activity, null);
    }

    /**
     * Opens the database, joins the first column of every row with a trailing ';', and closes it
     * again. Two rows 2 and 5 give "2;5;", and no rows give "".
     */
    private String rows(String sql) {
        IDataBase db = DBManager.getInstance().getDataBase();
        db.open();
        Cursor cursor = db.execSQLWithCursor(sql);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            rows.append(cursor.getString(0)).append(';');
        }
        cursor.close();
        db.close();
        return rows.toString();
    }

    @Test
    public void webViewLoadsItsRenderedTemplateWithPhoneLinksAgainstItsBaseUrl() {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(openPage()).getLastLoadDataWithBaseURL();
        assertEquals("file://" + site.getAbsolutePath() + "/", page.baseUrl);
        assertEquals("text/html", page.mimeType);
        assertTrue(page.data, page.data.contains("<h1>Dr. Dana Reed</h1>"));
        // The rendered phone number is wrapped in a tel: link.
        assertTrue(page.data, page.data.contains(
                "<p>Phone: <a href=\"tel:555-123-4567\">555-123-4567</a></p>"));
    }

    @Test
    public void phoneLinkOpensTheDialerOnlyWhenTheDeviceCanCall() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // A GSM phone with a ready SIM counts as a device that can call.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        WebView page = openPage();
        // True means the client took the link and the web view does not load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:555-123-4567"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-123-4567", dial.getDataString());

        // With no SIM the link is still taken, and the latest alert shows no_sim_mes.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        page = openPage();
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:555-123-4567"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_sim_mes),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void htmlContentWithoutContentOrBaseUrlLoadsAnEmptyPage() throws Exception {
        // An htmlContent with no body and no baseURL attribute.
        SiteFixture.writeScreen("blank.mvxml", "<webView x=\"0\" y=\"0\" width=\"100%\" height=\"100%\"><htmlContent/></webView>");
        open("blank.mvxml");
        wait(100);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(find(WebView.class, activity, null)).getLastLoadDataWithBaseURL();
        assertNull(page.baseUrl);
        // The empty body loads as an empty string with a null base URL.
        assertEquals("", page.data);
    }

    @Test
    public void linkToAScreenRequestRunsItsCommandsWithTheQueryValues() {
        WebView page = openPage();
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The host "choose" names a screenRequest, and its commands store the query value id=2 in
        // web_choice.
        assertTrue(client.shouldOverrideUrlLoading(page, "cxn://choose?id=2"));
        assertEquals("2;", rows("SELECT patient_id FROM web_choice"));
        // Nothing is loaded, so a handled request does not navigate the page.
        assertNull(shadowOf(page).getLastLoadedUrl());
        // a host that names no request is left to the web view
        assertFalse(client.shouldOverrideUrlLoading(page, "cxn://other?id=3"));
        assertEquals("2;", rows("SELECT patient_id FROM web_choice"));
    }

    @Test
    public void dataSetOfAScreenRequestIsReadAgainOnceTheScreenIsRedrawn() throws Exception {
        // Each click reads clicks into dataSet c and writes it back plus one. The count reaches 2
        // only if the dataSet is read again after each redraw: the first pass turns 0 into 1, and
        // the second reads 1 and writes 2.
        SiteFixture.writeScreen("count.mvxml", "<webView x=\"0\" y=\"0\" width=\"100%\" height=\"100%\"><htmlContent baseURL=\"{{cxnPathToSiteMVXML}}\">"
                + "<![CDATA[<a href=\"cxn://count\">+1</a>]]></htmlContent><screenRequest id=\"count\">"
                + "<dataSet name=\"c\">SELECT clicks FROM click_counter</dataSet>"
                + "<executeSQL>UPDATE click_counter SET clicks = {{#c}}{{clicks}}{{/c}} + 1</executeSQL>"
                + "</screenRequest></webView>");
        ActivityController<MVXMLActivity> controller = SiteFixture.open("count.mvxml");
        for (int i = 0; i < 2; i++) {
            wait(100);
            // The web view is looked up again on each pass, after the redraw.
            WebView page = find(WebView.class, controller.get(), null);
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "cxn://count");
            // the activity draws its screen again 500 ms after it resumes
            controller.pause().resume();
            // A full second covers the 500 ms before the redraw.
            wait(1000);
        }
        assertEquals("2;", rows("SELECT clicks FROM click_counter"));
    }

    @Test
    public void mailtoLinkOpensTheMailApp() {
        WebView page = openPage();
        assertTrue(shadowOf(page).getWebViewClient()
                .shouldOverrideUrlLoading(page, "mailto:dana.reed@example.org"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // A mailto link is handed on as a VIEW intent carrying the same address.
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:dana.reed@example.org", mail.getDataString());
    }

    @Test
    public void executeJavaScriptRunsInTheWebViewWhenThePageHasLoaded() {
        WebView page = openPage();
        // Nothing runs before the page reports that it has finished loading.
        assertNull(shadowOf(page).getLastLoadedUrl());
        // Calling the callback by hand stands in for the page finishing; the script is then loaded
        // as a javascript: URL.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        assertEquals("javascript:document.title = 'Dr. Dana Reed';", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void diShowMailScreenOpensTheChooserAddressedToTheRenderedEmail() {
        openPage();
        // web.mvxml's first button carries the diShowMailScreen action.
        find(Button.class, activity, null).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND intent of type message/rfc822 with the address in EXTRA_EMAIL.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("dana.reed@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void onTextChangedRunsAfterItsDelayOnceTypingStops() {
        open("search.mvxml");
        TextView result = find(TextView.class, activity, "Found:");
        // Before any typing the result lists all three patients.
        assertEquals("Found: Alice Smith; Bob Jones; Carol White;", result.getText().toString());
        assertEquals(3, all(ListView.class, activity.findViewById(R.id.content)).get(0).getCount());
        EditText search = find(EditText.class, activity, null);
        // typed within the delay, and done before the screen's redraw after resume (500 ms)
        search.setText("B");
        wait(100);
        search.setText("Bo");
        wait(200);
        // By now 300 ms have passed since "B" and 200 ms since "Bo", and nothing has run yet. The
        // timer restarts on each change, so only "Bo" is handled once another 100 ms has passed.
        assertEquals("", rows("SELECT text FROM typed"));
        assertEquals("Found: Alice Smith; Bob Jones; Carol White;", result.getText().toString());
        wait(100);
        assertEquals("Bo;", rows("SELECT text FROM typed WHERE field = 'search'"));
        // The label is looked up again, because the result is drawn as a new screen.
        assertEquals("Found: Bob Jones;", find(TextView.class, activity, "Found:").getText().toString());
        // the list view of three is drawn again as the layout of the one found
        assertEquals(0, all(ListView.class, activity.findViewById(R.id.content)).size());
        assertEquals("Bob Jones", all(TextView.class, find(TableScrollView.class, activity, null)).get(0).getText().toString());
    }

    @Test
    public void tapOutsideTheTextFieldsHidesTheKeyboard() {
        open("search.mvxml");
        EditText search = find(EditText.class, activity, null);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first, so the tap must be what hides it.
        keyboard.showSoftInput(search, 0);
        ((View) search.getParent()).performClick();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void onShouldReplaceStringRunsOnEachChange() {
        open("search.mvxml");
        // The second EditText on search.mvxml is the note field.
        EditText note = all(EditText.class, activity.findViewById(R.id.content)).get(1);
        note.setText("a");
        note.setText("ab");
        // Both changes are stored, one row each, with no delay between them.
        assertEquals("a;ab;", rows("SELECT text FROM typed WHERE field = 'note'"));
    }

    @Test
    public void labelInAFishboneLayoutHasNoMinimumSizes() {
        open("search.mvxml");
        assertEquals(0, find(TextView.class, activity, "Type a name").getMinimumHeight());
        // The "Found:" label, by contrast, keeps a minimum height of 27.
        assertEquals(27, find(TextView.class, activity, "Found:").getMinimumHeight());
    }
}
