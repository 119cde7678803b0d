package com.selririx.mvf.parser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.MapContext;
import com.selririx.cxn.SiteFixture;
import com.selririx.cxn.app.db.SiteStaticDAO;
import com.selririx.cxn.sync.SyncModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

/**
 * The template functions that CxnApplication registers, used inside templates.
 */
@RunWith(RobolectricTestRunner.class)
public class MustacheTemplateEngineTest {

    private static String render(String template, Context context) throws Exception {
        return MustacheTemplateEngine.getInstance().render(template, context);
    }

    @Test
    public void cxnPathToSiteMVXMLIsTheActiveSiteFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SiteFixture.reset();
        File dir = app.getDir("DEMO", 0);
        SiteStaticDAO dao = SiteStaticDAO.getInstance(app);
        dao.addSite("DEMO", dir.getAbsolutePath());
        dao.setActiveSiteName("DEMO");

        assertEquals("file://" + dir.getAbsolutePath() + "/logo.png", render("{{cxnPathToSiteMVXML}}logo.png", new MapContext()));
    }

    @Test
    public void contentsOfFileGivesTheTextOfTheRenderedPath() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.txt");
        Files.write(file.toPath(), "first\nsecond".getBytes("UTF-8"));
        Context ctx = new MapContext();
        ctx.addValue("path", file.getAbsolutePath());

        String nl = System.getProperty("line.separator");
        assertEquals("<first" + nl + "second" + nl + ">", render("<{{#contentsOfFile}}{{path}}{{/contentsOfFile}}>", ctx));
    }

    @Test
    public void cxnIsSyncIsQuotedSyncState() throws Exception {
        try {
            SyncModule.isSync = true;
            assertEquals("flag = '1'", render("flag = {{cxnIsSync}}", new MapContext()));
            SyncModule.isSync = false;
            assertEquals("flag = '0'", render("flag = {{cxnIsSync}}", new MapContext()));
        } finally {
            SyncModule.isSync = false;
        }
    }

    @Test
    public void literalKeepsItsBodyAsWritten() throws Exception {
        Context ctx = new MapContext();
        ctx.addValue("name", "x");

        assertEquals("x: {{name}} {{#a}}{{/a}}", render("{{name}}: {{#literal}}{{name}} {{#a}}{{/a}}{{/literal}}", ctx));
    }

    @Test
    public void onlineFollowsTheActiveNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("online=1", render("online={{online}}", new MapContext()));

        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("online=0", render("online={{online}}", new MapContext()));
    }

}
