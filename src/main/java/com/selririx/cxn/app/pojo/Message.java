package com.selririx.cxn.app.pojo;

import android.database.Cursor;

/**
 * A queued message: a row of v_message_queue, as MessageDAO builds it. Nothing reads it.
 */
public class Message {

	public Message(Cursor cursor) {
	}
}
