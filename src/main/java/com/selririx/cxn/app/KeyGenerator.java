/*
 * Supplies a per-installation identifier: the first call to id makes a random UUID and saves it in
 * private preferences, and later calls return the saved value.
 */
package com.selririx.cxn.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives the key of the site databases: an id made once for this installation and kept in its
 * preferences.
 */
public class KeyGenerator {

	private static final String PREFS = "key_generator";
	private static final String ID = "id";
	private static KeyGenerator instance;

	public static KeyGenerator getInstance() {
		if (instance == null) {
			instance = new KeyGenerator();
		}
		return instance;
	}

	public String id(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is stored before it is returned and used.
			prefs.edit().putString(ID, id).commit();
		}
		return id;
	}
}
