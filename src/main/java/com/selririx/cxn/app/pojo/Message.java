/*
 * Read-only message built from the current row of a cursor over the message queue.
 */
package com.selririx.cxn.app.pojo;

import android.database.Cursor;

import com.selririx.cxn.app.db.SiteDynamicDAO;

/**
 * A queued message: a row of v_message_queue, as MessageDAO builds it.
 */
public class Message {

	private final String msgId;
	private final String payload;

	public Message(Cursor cursor) {
		// The cursor must already be on a row and include both columns; getColumnIndex gives -1
		// for a column that is missing.
		msgId = cursor.getString(cursor.getColumnIndex(SiteDynamicDAO.MESSAGE_ID));
		payload = cursor.getString(cursor.getColumnIndex(SiteDynamicDAO.PAYLOAD));
	}

	public String getMsgId() {
		return msgId;
	}

	public String getPayload() {
		return payload;
	}
}
