/*
 * Contract for the site database used by the screens, the DAOs and the sync, so that DBManager can
 * create any implementation by class name.
 */
package com.selririx.mvf.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.InputStream;

/**
 * The database of the active site, as the screens, the DAOs and the sync use it.
 */
public interface IDataBase {

	boolean isOpen();

	/**
	 * RestClient calls open before it runs a sync script, then checks getDbError for the outcome.
	 */
	boolean open();

	void close();

	void execSQL(String sql);

	Cursor execSQLWithCursor(String sql);

	/** Runs the ';'-separated statements read from the stream. */
	void execMultipleQueryByIO(InputStream inputStream);

	void update(String table, ContentValues values, String whereClause);

	Cursor select(String table, String[] columns, String selection);

	void beginTransaction();

	void setTransactionSuccessful();

	void endTransaction();

	/** Stops a running execMultipleQueryByIO. */
	void cancelSync();

	void setContext(Context context);

	/** The failure of the last call, or null. */
	DbError getDbError();
}
