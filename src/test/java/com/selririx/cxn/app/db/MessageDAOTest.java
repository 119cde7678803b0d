/*
 * Checks that MessageDAO turns message_queue rows into Messages in row order, with the numeric id
 * as a string and the payload, and closes the cursor it read from. The DAO gets a dynamic proxy
 * over DBManager's database that forwards every call and remembers the last Cursor returned, so
 * the test can look at that cursor afterwards.
 */
package com.selririx.cxn.app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.selririx.cxn.SiteFixture;
import com.selririx.cxn.app.pojo.Message;
import com.selririx.mvf.db.DBManager;
import com.selririx.mvf.db.IDataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageDAOTest {

    @Test
    public void eachQueuedMessageHoldsItsRowsIdAndPayload() throws Exception {
        SiteFixture.reset();
        SiteFixture.install(RuntimeEnvironment.getApplication());
        SiteFixture.exec("INSERT INTO message_queue VALUES (41, 'ladder 3 broken'), (42, 'row B picked 40 crates')");

        IDataBase db = DBManager.getInstance().getDataBase();
        Cursor[] read = new Cursor[1];
        IDataBase recording = (IDataBase) Proxy.newProxyInstance(IDataBase.class.getClassLoader(),
                new Class<?>[] { IDataBase.class }, (proxy, method, args) -> {
                    // Forwards with the same arguments; a later Cursor overwrites an earlier one.
                    Object result = method.invoke(db, args);
                    if (result instanceof Cursor) {
                        read[0] = (Cursor) result;
                    }
                    return result;
                });
        // Opened and closed on the real database, outside the proxy, so only the DAO's own calls
        // pass through it.
        db.open();
        List<Message> queue = new MessageDAO(recording).getMessageQueue();
        db.close();
        // the cursor that the queue was read from is closed
        assertTrue(read[0].isClosed());

        assertEquals(2, queue.size());
        assertEquals("41", queue.get(0).getMsgId());
        assertEquals("ladder 3 broken", queue.get(0).getPayload());
        assertEquals("42", queue.get(1).getMsgId());
        assertEquals("row B picked 40 crates", queue.get(1).getPayload());
    }
}
