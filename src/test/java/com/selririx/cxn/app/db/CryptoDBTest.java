/*
 * Checks the database that DBManager returns once a site is active, which must be a CryptoDB.
 * setUp registers site A with its own app directory, makes it active, then fetches and opens the
 * database, so each test starts with an open store for A. The tests read back the error a failing
 * statement leaves, run scripts through the statement splitter and cancel one midway, close while
 * another thread holds a transaction, and read site data on a second thread after a DAO write.
 * count() gives the rows of table t and closes its cursor.
 */
package com.selririx.cxn.app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.selririx.cxn.SiteFixture;
import com.selririx.mvf.db.DBManager;
import com.selririx.mvf.db.DbError;
import com.selririx.mvf.db.IDataBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CryptoDBTest {

    private IDataBase db;

    @Before
    public void setUp() {
        SiteFixture.reset();
        SiteStaticDAO staticDao = SiteStaticDAO.getInstance(RuntimeEnvironment.getApplication());
        staticDao.addSite("A", RuntimeEnvironment.getApplication().getDir("A", 0).getAbsolutePath());
        staticDao.setActiveSiteName("A");
        db = DBManager.getInstance().getDataBase();
        assertTrue(db instanceof CryptoDB);
        db.open();
    }

    @Test
    public void failingStatementLeavesTheDatabaseError() {
        db.execSQL("INSERT INTO missing_table VALUES (1)");

        DbError error = db.getDbError();
        assertEquals(1, error.getErrorCode());
        assertTrue(error.getErrorMessage().contains("no such table: missing_table"));

        // A statement that succeeds clears the stored error, so the earlier one is not reported
        // again.
        db.execSQL("CREATE TABLE t (a TEXT)");
        assertNull(db.getDbError());
    }

    @Test
    public void scriptSplitsOutsideQuotesAndTriggerBodiesAndStopsWhenCancelled() {
        // Traced: the text after -- is skipped to the line end, semicolons inside quotes and
        // inside the trigger's begin…end do not split, and the last statement needs no semicolon.
        // Inserting 'x;y' fires the trigger, adding 'copy' (2 rows); 'it''s' adds one (3); the
        // final select copies the one 'copy' row (4).
        db.execMultipleQueryByIO(stream("CREATE TABLE t (a TEXT); -- it's a table; really\n"
                + "create trigger copy after insert on t when new.a = 'x;y' begin insert into t select case when new.a <> '' then 'copy' end; end;"
                + "INSERT INTO t VALUES ('x;y');INSERT INTO t VALUES ('it''s');INSERT INTO t SELECT a FROM t--the copy\nWHERE a = 'copy'"));
        assertEquals(4, count());

        final String script = "INSERT INTO t VALUES ('1');INSERT INTO t VALUES ('2');";
        db.execMultipleQueryByIO(new InputStream() {
            private int i;

            @Override
            public int read() {
                // Cancels as the character after the first semicolon is read; the count staying at
                // 4 requires that neither insert is applied.
                if (i == script.indexOf(';') + 1) {
                    db.cancelSync();
                }
                return i < script.length() ? script.charAt(i++) : -1;
            }
        });
        assertEquals(4, count());
    }

    @Test
    public void closeFromAnotherThreadWaitsForTheTransactionToEnd() throws Exception {
        db.execSQL("CREATE TABLE t (a TEXT)");
        final CountDownLatch begun = new CountDownLatch(1);
        Thread sync = new Thread(new Runnable() {
            @Override
            public void run() {
                db.beginTransaction();
                db.execSQL("INSERT INTO t VALUES ('kept')");
                begun.countDown();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        });
        sync.start();
        begun.await();
        // Called after the other thread has begun and inserted; the row being there after
        // reopening requires close to wait for that thread's commit.
        db.close();
        sync.join();

        db.open();
        assertEquals(1, count());
    }

    @Test
    public void storedSiteDataLeavesTheDatabaseToOtherThreads() throws Exception {
        db.execSQL("CREATE TABLE site_sync_config (public_key TEXT, url_public TEXT, url_private TEXT, site_code TEXT)");
        HashMap<String, String> sent = new HashMap<String, String>();
        sent.put("public_key", "key");
        sent.put("URL_public", "http://out/");
        sent.put("URL_private", "http://in/");
        sent.put("site_code", "B");
        final SiteDynamicDAO dao = SiteDynamicDAO.getInstance(RuntimeEnvironment.getApplication());
        // The keys go in mixed case, as a sender sends them, while the read comes back keyed by
        // the lower-case column names.
        dao.setSiteData(sent);

        final HashMap<String, String> read = new HashMap<String, String>();
        Thread other = new Thread(() -> read.putAll(dao.getSiteData("B")));
        // A daemon thread with a bounded join: a read still blocked on the database leaves the map
        // empty and fails the assertion instead of hanging the run.
        other.setDaemon(true);
        other.start();
        other.join(5000);
        assertEquals("http://in/", read.get("url_private"));
    }

    private int count() {
        Cursor c = db.execSQLWithCursor("SELECT a FROM t");
        int n = c.getCount();
        c.close();
        return n;
    }

    private static InputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
