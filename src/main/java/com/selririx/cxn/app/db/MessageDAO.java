/*
 * Loads every row of v_message_queue through the given IDataBase and builds one Message from each
 * row.
 */
package com.selririx.cxn.app.db;

import android.database.Cursor;

import com.selririx.cxn.app.pojo.Message;
import com.selririx.mvf.db.IDataBase;

import java.util.ArrayList;
import java.util.List;

public class MessageDAO {
    public static final String TABLE_NAME = "v_message_queue";

    private IDataBase database;
    
    public MessageDAO(IDataBase database){
    	this.database = database;
    }
    /**
     * Gets the messages.
     *
     * @return the messages
     */
    public List<Message> getMessageQueue(){
    	Cursor cur = null;
    	try {
			cur = database.select(TABLE_NAME, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	List<Message> messageQueue = new ArrayList<Message>();
    	// A failed select or an empty table gives an empty list, never null; the cursor is closed
    	// after reading.
    	if (cur != null) {
			if(cur.moveToFirst()) {
				do {
					Message message = new Message(cur);
					messageQueue.add(message);
				}while(cur.moveToNext());
			}
			cur.close();
		}
    	return messageQueue;
    }
}
