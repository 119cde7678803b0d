/*
 * Implements IDataBase by passing each call to a DataBaseWrapper that opens CXN_SYNC.db in the
 * active site's directory and keys it with the KeyGenerator id for the stored context. setContext
 * must come before open, because both the path and the key need the context. Exceptions are caught
 * and not rethrown. Each call starts by clearing dbError and then may copy the wrapper's error
 * into it, so getDbError reports only the latest call.
 */
package com.selririx.cxn.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenvetra.DBException;
import com.zenvetra.DataBaseWrapper;
import com.selririx.cxn.app.KeyGenerator;
import com.selririx.mvf.db.DbError;
import com.selririx.mvf.db.IDataBase;

import java.io.File;
import java.io.InputStream;

public class CryptoDB implements IDataBase {

	private DataBaseWrapper dataBaseWrapper;
	private KeyGenerator generator;
	private Context context;
	private DbError dbError;

	public CryptoDB() {
		dataBaseWrapper = new DataBaseWrapper(false, null);
	}

	@Override
	public boolean isOpen() {
		return dataBaseWrapper.isOpen();
	}

	@Override
	public boolean open() {
		dbError = null;
		try {
			generator = KeyGenerator.getInstance();
			// The key is applied after the file is opened, and the method returns what open
			// reported.
			boolean open = dataBaseWrapper.open(getPathDB());
			dataBaseWrapper.key(generator.id(context));
			return open;
		} catch (DBException e) {
			// Only a DBException records the wrapper's error; any other exception is printed and
			// leaves dbError null, so the caller sees only false.
			dbError = dataBaseWrapper.getError();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void close() {
		dbError = null;
		try {
			dataBaseWrapper.close();
		} catch (DBException e) {
			dbError = dataBaseWrapper.getError();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void execSQL(String query) {
		dbError = null;
		try {
			dataBaseWrapper.execSQL(query);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Unlike open and select, this reads the wrapper's error in finally, so it is
			// refreshed after success as well as failure.
			dbError = dataBaseWrapper.getError();
		}
	}

	@Override
	public Cursor execSQLWithCursor(String queryString) {
		dbError = null;
		Cursor cursor = null;
		try {
			cursor = dataBaseWrapper.execSQLWithCursor(queryString);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbError = dataBaseWrapper.getError();
		}
		// Null when the query throws, so callers must check before reading.
		return cursor;
	}

	public void execMultipleSQL(String query) {
	}
	

	@Override
	public void execMultipleQueryByIO(InputStream inputStream) {
		dbError = null;
		try {
			dataBaseWrapper.execMultipleQueryByIO(inputStream);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbError = dataBaseWrapper.getError();
		}
	}

	@Override
	public void update(String table, ContentValues values, String whereClause) {
		dbError = null;
		try {
			dataBaseWrapper.update(table, values, whereClause);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbError = dataBaseWrapper.getError();
		}
	}

	@Override
	public Cursor select(String table, String[] columns, String selection) {
		Cursor cur = null;
		dbError = null;
		try {
			// On failure cur stays null and only a DBException sets dbError.
			cur = dataBaseWrapper.select(table, columns, selection);
		} catch (DBException e) {
			dbError = dataBaseWrapper.getError();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cur;
	}

	@Override
	public void beginTransaction() {
		dbError = null;
		try {
			dataBaseWrapper.beginTransaction();
		} catch (DBException e) {
			dbError = dataBaseWrapper.getError();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void setTransactionSuccessful() {
		dataBaseWrapper.setTransactionSuccessful();
	}

	@Override
	public void endTransaction() {
		dbError = null;
		try {
			dataBaseWrapper.endTransaction();
		} catch (DBException e) {
			dbError = dataBaseWrapper.getError();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void cancelSync() {
		dataBaseWrapper.cancelSync();
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	public String getPathDB() {
		// The path follows the active site, so after the active site changes the next open uses
		// that site's file.
		SiteStaticDAO staticDAO = SiteStaticDAO.getInstance(context);
		return staticDAO.getActiveSiteDirPath() + File.separator
				+ "CXN_SYNC.db";
	}

	@Override
	public DbError getDbError() {
		return dbError;
	}
}
