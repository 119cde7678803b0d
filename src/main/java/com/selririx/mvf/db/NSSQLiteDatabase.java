/*
 * Wraps an Android SQLiteDatabase opened from the path a subclass gives through getPathDB. open
 * must run before the transaction, query and execSQL methods, because they use db without a null
 * check; only update opens on demand. execSQL puts each statement in its own transaction, while
 * beginTransaction, setTransactionSuccessful and endTransaction let callers group work themselves.
 */
package com.selririx.mvf.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public abstract class NSSQLiteDatabase implements IDataBase{

	/**
	 * Null until open succeeds; open replaces it with a fresh handle whenever it finds it closed.
	 */
	protected SQLiteDatabase db;

	@Override
	public void beginTransaction() {
		Log.d("NSSQLiteDatabase invoked begTrans by thread", 
				Thread.currentThread().getName());
		db.beginTransaction();
	}

	@Override
	public void close() {
		if( db != null && db.isOpen() ) db.close();
	}

	@Override
	public void endTransaction() {
		db.endTransaction();
	}

	@Override
	public void execSQL(String sql) {
		Log.d("NSSQLiteDatabase invoked execSQL by thread", 
				Thread.currentThread().getName());
		// If execSQL throws, setTransactionSuccessful is skipped, so endTransaction rolls the
		// statement back before the wrapped exception propagates.
		db.beginTransaction();
		try {
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}finally {
			db.endTransaction();
		}
	}
	
	@Override
	public Cursor execSQLWithCursor(String sql) {
		return db.rawQuery(sql, null);
	}

	public abstract String getPathDB();

	@Override
	public boolean isOpen() {
		return db != null ? db.isOpen() : false;
	}

	@Override
	public boolean open() {
		Log.d("NSSQLiteDatabase invoked open by thread", 
				Thread.currentThread().getName());
		boolean open;
		if( db == null || !db.isOpen() ) {
			// CREATE_IF_NECESSARY makes a missing database file get created instead of failing.
			db = SQLiteDatabase.openDatabase(getPathDB(), null, SQLiteDatabase.CREATE_IF_NECESSARY );
			open = db.isOpen();
		}
		else
			open = true;
		return open;
	}

	@Override
	public Cursor select(String tableName, String[] columns, String selection) {
		Log.d("NSSQLiteDatabase invoked select by thread", 
				Thread.currentThread().getName());
		return db.query(tableName, columns, selection, null, null, null, null);
	}

	@Override
	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	@Override
	public void update(String tableName, ContentValues val, String whereClause) {
		if( db == null) open();
		db.update(tableName, val, whereClause, null);
	}
	


}
