/*
 * Drives SyncModule through the screens that start it, against a stub server run as a child Java
 * process. setUp copies the sample site tree into a temporary folder that startServer serves and
 * the tests edit, marks the service unbindable for Robolectric and builds one instance; connect
 * then hands that instance to each bound connection once. Background sync threads and the server
 * run in real time, so await, awaitDialog and sleepAndIdle poll while idling the main looper, and
 * results are read from dialog titles, site folders, the DAOs and the server's log. tearDown stops
 * the server and clears the static isSync flag.
 */
package com.selririx.cxn.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selririx.cxn.MVXMLActivity;
import com.selririx.cxn.PINScreenActivity;
import com.selririx.cxn.PinEditorActivity;
import com.selririx.cxn.R;
import com.selririx.cxn.SiteFixture;
import com.selririx.cxn.app.AppLockTimer;
import com.selririx.cxn.app.db.SiteDynamicDAO;
import com.selririx.cxn.app.db.SiteStaticDAO;
import com.selririx.cxn.app.pojo.Site;
import com.selririx.mvf.db.DBManager;
import com.selririx.mvf.db.IDataBase;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Syncs against the stub site server (stubs/site-server/SiteServer.java), started as a child
 * process on a copy of the sample site.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncModuleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private SiteStaticDAO staticDao;
    private SiteDynamicDAO dynamicDao;
    private File site;
    private File serverLog;
    private Process server;
    private SyncModule service;
    private final Set<ServiceConnection> connected = new HashSet<>();

    @Before
    public void setUp() throws IOException {
        SiteFixture.reset();
        app = RuntimeEnvironment.getApplication();
        staticDao = SiteStaticDAO.getInstance(app);
        dynamicDao = SiteDynamicDAO.getInstance(app);
        site = tmp.newFolder("site");
        // Files.walk visits a directory before its contents, so each folder exists before its
        // files are copied.
        try (Stream<Path> files = Files.walk(SiteFixture.SITE.toPath())) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = site.toPath().resolve(SiteFixture.SITE.toPath().relativize(from).toString());
                // The root maps to the existing target and is skipped; a subfolder not yet there
                // is created by Files.copy as an empty directory.
                if (!Files.isDirectory(to)) {
                    Files.copy(from, to);
                }
            }
        }
        // Robolectric would call onServiceConnected for every bindService; Android calls it once
        // per connection, which connect() does.
        ComponentName name = new ComponentName(app, SyncModule.class);
        shadowOf(app).declareComponentUnbindable(name);
        // Created but never bound by Robolectric; connect passes this instance's onBind result to
        // the screens.
        service = Robolectric.buildService(SyncModule.class).create().get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.destroy();
        }
        // isSync is static and outlives a test, so it is reset here.
        SyncModule.isSync = false;
    }

    @Test
    public void newSiteSyncedFromPinScreenBecomesItsRealSiteAndItsPinOpensIndex() throws Exception {
        String url = startServer();
        newSite(url, SiteFixture.PASSWORD);
        startNewSiteSync();

        AlertDialog done = awaitDialog(R.string.iSynco_succesful_finished2);
        // The NEW site takes the code the server gives, and its folder becomes the app directory
        // for that code.
        assertTrue(shadowOf(done).getMessage().toString().startsWith("New site is " + SiteFixture.SITE_CODE));
        assertEquals(SiteFixture.SITE_CODE, staticDao.getActiveSiteName());
        assertEquals(List.of(SiteFixture.SITE_CODE), staticDao.getSitesNames());
        File dir = new File(staticDao.getActiveSiteDirPath());
        assertEquals(app.getDir(SiteFixture.SITE_CODE, 0), dir);
        assertTrue(new File(dir, "index.mvxml").exists());
        assertTrue(new File(dir, "CXN_SYNC.db").exists());
        // The database moves with the site rather than staying in NEW's folder, and the file named
        // by FileManager.ZIP_FILE_NAME is gone afterwards.
        assertFalse(new File(app.getDir("NEW", 0), "CXN_SYNC.db").exists());
        assertFalse(new File(dir, FileManager.ZIP_FILE_NAME).exists());

        // the sync screen reads the site while the sync thread still works on the database, so
        // the PIN goes to the PIN screen as it next opens
        PINScreenActivity pin = startPinScreen(new Intent(app, PINScreenActivity.class));
        ((EditText) pin.findViewById(R.id.etrPinScrPIN)).setText(SiteFixture.PIN);
        // No button is pressed: entering the PIN text alone must start the index screen.
        Intent next = shadowOf(pin).getNextStartedActivity();
        assertEquals(MVXMLActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("index.mvxml", next.getStringExtra(MVXMLActivity.FILE_NAME));
    }

    @Test
    public void newSiteWithPinResetOpensThePinEditorFromTheChangePinAlert() throws Exception {
        Path script = new File(site, "app.sql").toPath();
        // Switches the value after the PIN hash's fields in the sample site's script from 0 to 1,
        // the case this test's name calls a PIN reset.
        Files.writeString(script, Files.readString(script).replace("(${PIN_HASH}, 4, 1, 0,", "(${PIN_HASH}, 4, 1, 1,"));
        newSite(startServer(), SiteFixture.PASSWORD);
        startNewSiteSync();
        awaitDialog(R.string.iSynco_succesful_finished2);

        String text = app.getString(R.string.alertviewChangePinForCurrentSiteMessage);
        // Several dialogs can be showing, so the change-PIN alert is picked by its message.
        click((AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).findFirst().get(),
                DialogInterface.BUTTON_POSITIVE);
        assertEquals(PinEditorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resyncOfSyncedSiteReplacesItsFilesAndKeepsItsDatabase() throws Exception {
        File dir = SiteFixture.install(app);
        String url = startServer();
        setUrls(url);
        Files.writeString(new File(dir, "old.mvxml").toPath(), "<screen/>");
        Files.writeString(new File(site, "package/extra.mvxml").toPath(), "<screen/>");
        IDataBase db = DBManager.getInstance().getDataBase();
        db.open();
        db.execSQL("CREATE TABLE kept (a TEXT)");
        // Locking the site makes the PIN screen show the locked-site alert, whose positive button
        // starts the sync.
        dynamicDao.lockDB();

        startPinScreen(new Intent(app, PINScreenActivity.class));
        click(awaitDialog(R.string.alertviewSiteLockedTitle), DialogInterface.BUTTON_POSITIVE);

        AlertDialog done = awaitDialog(R.string.iSynco_succesful_finished2);
        assertTrue(shadowOf(done).getMessage().toString().startsWith("New site is " + SiteFixture.SITE_CODE));
        // The resync replaces the folder's files with the package's: the new screen appears and
        // the old one is gone, while the kept table survives in the database.
        assertTrue(new File(dir, "extra.mvxml").exists());
        assertFalse(new File(dir, "old.mvxml").exists());
        db.open();
        Cursor kept = db.select("kept", null, null);
        assertNotNull(kept);
        kept.close();
        assertTrue(dynamicDao.getSite(SiteFixture.SITE_CODE).getPinHash() != 0);
        // the locked site sent its static message queue whole
        assertEquals("nurse: 0,site locked\n", Files.readString(new File(site, "messages.log").toPath()));
    }

    @Test
    public void siteChosenOnAnOpenPinScreenSyncsIntoItsOwnFolder() throws Exception {
        File dir = SiteFixture.install(app);
        String url = startServer();
        setUrls(url);
        Files.writeString(new File(site, "package/extra.mvxml").toPath(), "<screen/>");
        dynamicDao.lockDB();
        // newSite makes NEW active before the PIN screen opens, so the switch back below tests
        // that the sync follows the active site.
        newSite(url, SiteFixture.PASSWORD);
        ActivityController<PINScreenActivity> pin = Robolectric.buildActivity(PINScreenActivity.class).setup();
        connect();

        // the site picker makes the locked site active and the PIN screen comes back
        staticDao.setActiveSiteName(SiteFixture.SITE_CODE);
        // Pausing and resuming lets the PIN screen read the active site again and show its locked
        // alert.
        pin.pause().resume();
        click(awaitDialog(R.string.alertviewSiteLockedTitle), DialogInterface.BUTTON_POSITIVE);

        awaitDialog(R.string.iSynco_succesful_finished2);
        assertTrue(new File(dir, "extra.mvxml").exists());
        // The package lands in DEMO's folder, not in the folder of NEW, which was active when the
        // screen opened.
        assertFalse(new File(app.getDir("NEW", 0), "extra.mvxml").exists());
    }

    @Test
    public void secondSyncThatRunsPastTheSiteTimeoutIsCancelled() throws Exception {
        Files.writeString(new File(site, "site.properties").toPath(), "site_code=DEMO\nsession_seconds=1\n");
        SiteFixture.install(app);
        setUrls(startServer());
        // Two syncs of the locked site: the first ends in success and its alert is closed; the
        // second runs after the timeout has been lowered.
        for (int sync = 0; sync < 2; sync++) {
            dynamicDao.lockDB();
            startPinScreen(new Intent(app, PINScreenActivity.class));
            click(awaitDialog(R.string.alertviewSiteLockedTitle), DialogInterface.BUTTON_POSITIVE);
            if (sync == 0) {
                click(awaitDialog(R.string.iSynco_succesful_finished2), DialogInterface.BUTTON_POSITIVE);
                // the server's next answer after "running" comes in 5 s, past this timeout
                SiteFixture.exec("UPDATE site_state SET value = '3' WHERE key = 'query_status_timeout'");
            }
        }
        AlertDialog cancelled = awaitDialog(R.string.syncErrorTitle);
        // The second sync is stopped by the app with the auto-cancel message rather than by an
        // error.
        assertEquals(app.getString(R.string.iSyncroAutoCancel), shadowOf(cancelled).getMessage().toString());
        // the server's session completes meanwhile, and the cancelled sync loads none of its data
        int loads = log().split("/data").length;
        sleepAndIdle(Duration.ofSeconds(7));
        assertEquals(loads, log().split("/data").length);
    }

    @Test
    public void wrongPasswordEndsInForbiddenDialog() throws Exception {
        String url = startServer();
        newSite(url, "wrong");
        startNewSiteSync();

        AlertDialog error = awaitDialog(R.string.syncErrorTitle);
        assertEquals(app.getString(R.string.eForbiddenError), shadowOf(error).getMessage().toString());
        // A refused login leaves the site as NEW.
        assertEquals("NEW", staticDao.getActiveSiteName());
    }

    @Test
    public void untrustedCertificateEndsInNotTrustedDialog() throws Exception {
        // keytool makes a self-signed RSA pair in a PKCS12 store; waitFor lets it finish before
        // the store is loaded.
        File keys = new File(tmp.getRoot(), "keys.p12");
        char[] password = "secret".toCharArray();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(),
                "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=localhost").start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back below; the app does not trust the
        // self-signed certificate and must report it.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.start();
        try {
            newSite("https://127.0.0.1:" + https.getAddress().getPort(), SiteFixture.PASSWORD);
            startNewSiteSync();
            AlertDialog error = awaitDialog(R.string.syncErrorTitle);
            assertEquals(app.getString(R.string.eNotTrustedCert), shadowOf(error).getMessage().toString());
        } finally {
            https.stop(0);
        }
    }

    @Test
    public void unreachableServerEndsInErrorDialogAndResetsSessionId() throws Exception {
        SiteFixture.install(app);
        int port;
        // Binding and closing an ephemeral port gives one with nothing listening, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        setUrls("http://127.0.0.1:" + port);
        // The installed site starts with a session id, which the failed sync resets to 0.
        assertTrue(dynamicDao.getSessionId() != 0);
        dynamicDao.lockDB();

        startPinScreen(new Intent(app, PINScreenActivity.class));
        click(awaitDialog(R.string.alertviewSiteLockedTitle), DialogInterface.BUTTON_POSITIVE);

        AlertDialog error = awaitDialog(R.string.syncErrorTitle);
        assertEquals(app.getString(R.string.eConnectionProblem), shadowOf(error).getMessage().toString());
        assertEquals(0, dynamicDao.getSessionId());
    }

    @Test
    public void cancelFromSyncDialogStopsTheSync() throws Exception {
        Files.writeString(new File(site, "site.properties").toPath(), "site_code=DEMO\nsession_seconds=1\n");
        String url = startServer();
        newSite(url, SiteFixture.PASSWORD);
        startNewSiteSync();
        // the sync task has returned and its status polling runs
        await(() -> log().split("running").length > 2);
        sleepAndIdle(Duration.ofMillis(500));

        // The positive button of the sync dialog cancels.
        click(awaitDialog(R.string.alertviewInitSyncTitle), DialogInterface.BUTTON_POSITIVE);

        assertFalse(SyncModule.isSync);
        sleepAndIdle(Duration.ofSeconds(7));
        assertFalse(log().contains("/data"));
        assertEquals("NEW", staticDao.getActiveSiteName());
        String error = app.getString(R.string.syncErrorTitle);
        // Cancelling ends quietly: no error alert is showing.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof AlertDialog && d.isShowing()
                && error.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))));

        // the next sync polls alone: its data is loaded once
        startNewSiteSync();
        awaitDialog(R.string.iSynco_succesful_finished2);
        sleepAndIdle(Duration.ofSeconds(6));
        // Two pieces mean exactly one data request: the cancelled sync's poller does not load as
        // well.
        assertEquals(2, log().split("/data").length);
    }

    @Test
    public void serverLostWhilePollingEndsInErrorDialog() throws Exception {
        // A sixty-second session keeps the server reporting running while it is killed.
        Files.writeString(new File(site, "site.properties").toPath(), "site_code=DEMO\nsession_seconds=60\n");
        newSite(startServer(), SiteFixture.PASSWORD);
        startNewSiteSync();
        await(() -> log().contains("running"));
        server.destroy();
        // Waiting for the exit makes sure the server is gone before the next poll.
        server.waitFor();

        // a refused or a dropped connection, as the next poll meets it
        awaitDialog(R.string.syncErrorTitle);
        assertFalse(SyncModule.isSync);
    }

    @Test
    public void cancelBeforeTheSyncTaskRunsStopsTheSync() throws Exception {
        SiteFixture.install(app);
        // An executor that drops tasks keeps the sync task from ever running, so the cancel comes
        // first.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        service.setService(dynamicDao.getSite(staticDao.getActiveSiteName()), app);
        service.doSync();

        service.doCancel(null);
        // Cancel alone clears isSync even though the task never ran.
        assertFalse(SyncModule.isSync);
    }

    @Test
    public void cxnStartSyncOfAScreenAndCxnCancelSyncOnItStartAndStopASync() throws Exception {
        File dir = SiteFixture.installUnlocked();
        // the sync starts as the screen opens, with no lock timer running
        Files.writeString(new File(dir, "sync.mvxml").toPath(), "<screen templateEngine=\"mustache\"><cxnStartSync/>"
                + "<label x=\"0\" y=\"50px\" width=\"100%\" height=\"40px\" text=\"state {{cxnIsSync}}\"/>"
                + "<button id=\"stop\" x=\"50%\" y=\"0\" width=\"50%\" height=\"40px\" text=\"Stop\">"
                + "<onClick><cxnCancelSync/></onClick></button></screen>");
        Files.writeString(new File(site, "site.properties").toPath(), "site_code=DEMO\nsession_seconds=1\n");
        setUrls(startServer());
        AppLockTimer.getInstance().cancelLock();
        // Opening the screen runs cxnStartSync; the label binds cxnIsSync and the button runs
        // cxnCancelSync.
        MVXMLActivity screen = SiteFixture.open("sync.mvxml").get();

        await(() -> log().contains("running"));
        assertTrue(SyncModule.isSync);
        SiteFixture.find(Button.class, screen, "Stop").performClick();
        idle();

        assertFalse(SyncModule.isSync);
        // Worked: after the cancel the label template state {{cxnIsSync}} renders as state '0'.
        assertEquals("state '0'", SiteFixture.find(TextView.class, screen, "state").getText().toString());
        sleepAndIdle(Duration.ofSeconds(7));
        assertFalse(log().contains("/data"));
    }

    @Test
    public void packageWithoutMustacheEngineEndsInOldSiteDataDialog() throws Exception {
        // Unlike the screen in the previous test, this index lacks templateEngine="mustache",
        // which the app reports as old site data.
        Files.writeString(new File(site, "package/index.mvxml").toPath(), "<screen/>");
        String url = startServer();
        newSite(url, SiteFixture.PASSWORD);
        startNewSiteSync();

        AlertDialog old = awaitDialog(R.string.error_old_site_data_title);
        assertEquals(app.getString(R.string.error_old_site_data_message), shadowOf(old).getMessage().toString());
        // No /sync request is logged and NEW stays active, so the check comes before the sync
        // starts.
        assertFalse(log().contains("/sync"));
        assertEquals("NEW", staticDao.getActiveSiteName());
    }

    // -- helpers

    /** Creates the site as NewSiteActivity's sync button does. */
    private void newSite(String url, String password) {
        Site site = new Site();
        site.setSiteCode("NEW");
        site.setUserName(SiteFixture.USER);
        site.setPassword(password);
        site.setPublicKey(SiteFixture.PUBLIC_KEY);
        site.setInsideUrl(url);
        site.setOutsideUrl(url);
        // NEW is made active and registered with its folder before FileManager prepares it and the
        // DAO saves it.
        staticDao.setActiveSiteName("NEW");
        staticDao.addSite("NEW", dynamicDao.getSiteDirPath("NEW"));
        new FileManager(app, site).setNewSite();
        dynamicDao.saveSite(site);
    }

    /** Opens the PIN screen as NewSiteActivity does after saving a new site. */
    private void startNewSiteSync() {
        startPinScreen(new Intent(app, PINScreenActivity.class)
                .putExtra("isPredef", true).putExtra(PINScreenActivity.PREV_SCREEN, "new site"));
    }

    private PINScreenActivity startPinScreen(Intent intent) {
        PINScreenActivity pin = Robolectric.buildActivity(PINScreenActivity.class, intent).setup().get();
        // Connecting right after setup hands the service to the bind the screen made while
        // starting.
        connect();
        return pin;
    }

    private void setUrls(String url) {
        Site s = dynamicDao.getSite(staticDao.getActiveSiteName());
        // Both URLs point at the stub, so either one the sync picks reaches it.
        s.setInsideUrl(url);
        s.setOutsideUrl(url);
        dynamicDao.saveSite(s);
    }

    /** Hands the service to each connection bound so far, once, as Android does. */
    private void connect() {
        // Iterates a copy, so binds made inside onServiceConnected cannot change the list under
        // the loop; the set makes each connection get the service once.
        for (ServiceConnection c : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            if (connected.add(c)) {
                c.onServiceConnected(new ComponentName(app, SyncModule.class), service.onBind(null));
            }
        }
    }

    private void idle() {
        // Connecting first lets screens bound since the last idle receive the service, then 100 ms
        // of looper time runs their posted work.
        connect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void sleepAndIdle(Duration time) throws InterruptedException {
        // Real time must pass for background threads and the server, so the looper is idled every
        // 50 ms until the end time.
        long end = System.currentTimeMillis() + time.toMillis();
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // Allows 20 s; the assertion fails with timed out once past it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(50);
        }
    }

    /** Waits for a shown alert dialog with the given title. */
    private AlertDialog awaitDialog(int title) throws Exception {
        String text = app.getString(title);
        AlertDialog[] found = new AlertDialog[1];
        await(() -> {
            // Returns the first showing alert whose title matches; String.valueOf keeps a null
            // title from throwing.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing()
                        && text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    found[0] = (AlertDialog) d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so the button's effects, and any service bind it starts, are handled before the
        // next check.
        idle();
    }

    private String startServer() throws Exception {
        serverLog = tmp.newFile("server.log");
        // Port 0 lets the stub pick a free port; its output and errors go to the log that the
        // tests read.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/site-server/SiteServer.java", "0", site.getPath())
                .redirectErrorStream(true).redirectOutput(serverLog).start();
        Pattern port = Pattern.compile("listening on port (\\d+)");
        // The stub prints listening on port N once ready; N is parsed out after the wait.
        await(() -> port.matcher(log()).find());
        Matcher m = port.matcher(log());
        m.find();
        return "http://127.0.0.1:" + m.group(1);
    }

    private String log() throws IOException {
        // Reads the whole log on each call, since the server keeps appending to it.
        return new String(Files.readAllBytes(serverLog.toPath()), StandardCharsets.UTF_8);
    }
}
