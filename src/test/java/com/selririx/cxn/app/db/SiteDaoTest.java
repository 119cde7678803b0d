package com.selririx.cxn.app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.selririx.cxn.SiteFixture;
import com.selririx.cxn.app.pojo.Site;
import com.selririx.cxn.sync.FileManager;
import com.selririx.mvf.db.DBManager;
import com.selririx.mvf.db.IDataBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SiteDaoTest {

    private Context context;
    private SiteStaticDAO staticDao;
    private SiteDynamicDAO dynamicDao;

    @Before
    public void setUp() {
        SiteFixture.reset();
        context = RuntimeEnvironment.getApplication();
        staticDao = SiteStaticDAO.getInstance(context);
        dynamicDao = SiteDynamicDAO.getInstance(context);
    }

    @Test
    public void newSiteSavedAsNewSiteActivityDoesReadsBack() {
        Site site = new Site();
        site.setSiteCode("NEW");
        site.setUserName("nurse");
        site.setPassword("secret");
        site.setPublicKey("key");
        site.setOutsideUrl("http://out.example/");
        site.setInsideUrl("http://in.example/");
        staticDao.setActiveSiteName("NEW");
        String dir = dynamicDao.getSiteDirPath("NEW");
        staticDao.addSite("NEW", dir);
        new FileManager(context, site).setNewSite();
        dynamicDao.saveSite(site);

        Site read = dynamicDao.getSite("NEW");
        assertEquals("nurse", read.getUserName());
        assertEquals("secret", read.getPassword());
        assertEquals("key", read.getPublicKey());
        assertEquals("http://out.example/", read.getOutsideUrl());
        assertEquals("http://in.example/", read.getInsideUrl());
        assertTrue(read.isSitePurged());
        assertTrue(new File(dir, "CXN_SYNC.db").exists());
    }

    @Test
    public void activeAndSelectedSiteAndSiteList() {
        assertFalse(staticDao.hasAnySite());
        staticDao.addSite("B", "/sites/b");
        staticDao.addSite("A", "/sites/a");
        staticDao.setActiveSiteName("B");
        staticDao.setSelectedSiteName("A");

        assertEquals("B", staticDao.getActiveSiteName());
        assertEquals("A", staticDao.getSelectedSiteName());
        assertEquals("/sites/b", staticDao.getActiveSiteDirPath());
        assertEquals(Arrays.asList("A", "B"), staticDao.getSitesNames());
        assertEquals(2, staticDao.getCountSites());

        staticDao.updateSiteList("/sites/b", "C");
        staticDao.deleteSite("A");
        assertEquals(Arrays.asList("C"), staticDao.getSitesNames());
    }

    @Test
    public void pinIsCheckedAgainstTheHashOfTheSite() throws Exception {
        SiteFixture.install(context);
        Site site = dynamicDao.getSite(SiteFixture.SITE_CODE);

        assertTrue(dynamicDao.isPinRight(site, SiteFixture.PIN));
        assertFalse(dynamicDao.isPinRight(site, "9999"));
    }

    @Test
    public void purgeKeepsOnlyTheSiteEnvironmentConfigAndStaticQueue() throws Exception {
        SiteFixture.install(context);

        dynamicDao.purgeDB();

        IDataBase db = DBManager.getInstance().getDataBase();
        db.open();
        Cursor cur = db.select("sqlite_master", new String[] {"name"}, null);
        Set<String> names = new HashSet<String>();
        while (cur.moveToNext()) {
            names.add(cur.getString(0));
        }
        cur.close();
        names.remove("android_metadata"); // Android makes it again on open
        assertEquals(new HashSet<String>(Arrays.asList("site_environment", "site_sync_config",
                "v_message_queue_static")), names);
        assertTrue(dynamicDao.getSite(SiteFixture.SITE_CODE).isSitePurged());
        assertEquals(0, dynamicDao.getSessionId());
    }
}
