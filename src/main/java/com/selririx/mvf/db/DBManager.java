/*
 * Process-wide holder of the database. initClassNameDB must run first: it creates the configured
 * IDataBase implementation by reflection and stores it with its context, after which getDataBase
 * returns it everywhere.
 */
package com.selririx.mvf.db;

import android.content.Context;

import com.selririx.mvf.utility.Utility;

import java.io.InputStream;

/**
 * Holds the application's IDataBase, created by class name, and the context it was given.
 */
public class DBManager {

	private static DBManager instance;
	private IDataBase dataBase;
	private Context context;

	public static DBManager getInstance() {
		if (instance == null) {
			instance = new DBManager();
		}
		return instance;
	}

	/**
	 * Creates the named IDataBase class and hands it the context.
	 */
	public static void initClassNameDB(String className, Context context) {
		try {
			// The class needs an accessible no-arg constructor and must implement IDataBase; any
			// failure is rethrown unchecked.
			IDataBase db = (IDataBase) Class.forName(className).newInstance();
			db.setContext(context);
			getInstance().dataBase = db;
			getInstance().context = context;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public IDataBase getDataBase() {
		// Null until initClassNameDB has run.
		return dataBase;
	}

	public Context getContext() {
		return context;
	}

	/** Opens a screen file; the caller closes the stream. */
	public InputStream getXMLFile(String name, Context context) {
		return Utility.openInputStreamForFile(name, context);
	}
}
