/*
 * Wraps one SQLiteDatabase behind a single ReentrantLock. Each call clears error, takes the lock
 * and calls SQLite; a RuntimeException is turned by fail into a DbError plus a DBException.
 * beginTransaction takes the lock and keeps it, and endTransaction releases it, which keeps other
 * threads out for the whole transaction. open and close count nesting while a transaction runs.
 * execMultipleQueryByIO splits a script into statements and runs them inside its own transaction.
 */
package com.zenvetra;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selririx.mvf.db.DbError;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A database file on android.database.sqlite. Each call clears the last error; a failing call
 * records it as a DbError and throws DBException. Cursors come back with their rows read, so they
 * stay usable after close(). The UI and the sync use it from several threads: a call waits while
 * another thread runs one, and a transaction keeps the others waiting until it ends. An open made
 * inside a transaction is nested: its close leaves the file and the transaction to the outer one.
 */
public class DataBaseWrapper {

	/**
	 * Finds the SQLite result code in an exception message, for example "(code 19)" gives 19.
	 */
	private static final Pattern CODE = Pattern.compile("code (\\d+)");
	/** A trigger whose body, a list of statements each ending in ';', is not yet closed by an END after one. */
	private static final Pattern OPEN_TRIGGER = Pattern.compile(
			"\\s*CREATE\\s+(TEMP\\w*\\s+)?TRIGGER\\b.*(?<!;\\s{0,99}END\\s{0,99})", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Chooses the open mode: read-only, or read-write with the file created when missing.
	 */
	private final boolean readOnly;
	private final SQLiteDatabase.CursorFactory factory;
	private SQLiteDatabase db;
	private DbError error;
	/**
	 * volatile so that a cancelSync call from another thread is seen by the reading loop without
	 * taking the lock.
	 */
	private volatile boolean cancel;
	/**
	 * Counts opens made while a transaction ran. Each close removes one before the file itself can
	 * be closed.
	 */
	private int nested;
	/**
	 * Reentrant, so a thread holding a transaction can still make the other calls, each of which
	 * locks and unlocks once more.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	public DataBaseWrapper(boolean readOnly, SQLiteDatabase.CursorFactory factory) {
		this.readOnly = readOnly;
		this.factory = factory;
	}

	public boolean isOpen() {
		return db != null && db.isOpen();
	}

	public boolean open(String path) throws DBException {
		error = null;
		lock.lock();
		try {
			// Already open, so nothing is reopened. The open counts as nested only inside a
			// transaction; otherwise the next close closes the file.
			if (isOpen()) {
				if (db.inTransaction()) {
					nested++;
				}
				return true;
			}
			db = SQLiteDatabase.openDatabase(path, factory, readOnly ? SQLiteDatabase.OPEN_READONLY
					: SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
			return db.isOpen();
		} catch (RuntimeException e) {
			throw fail(e);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Hands the key to SQLite as an encrypting build takes it; plain SQLite ignores the pragma.
	 */
	public void key(String key) throws DBException {
		error = null;
		if (key == null) {
			return;
		}
		lock.lock();
		try {
			// Single quotes in the key are doubled so the key stays one SQL string literal: a'b is
			// sent as 'a''b'.
			Cursor c = db.rawQuery("PRAGMA key = '" + key.replace("'", "''") + "'", null);
			c.close();
		} catch (RuntimeException e) {
			throw fail(e);
		} finally {
			lock.unlock();
		}
	}

	public void close() throws DBException {
		error = null;
		lock.lock();
		try {
			// Example: an open inside a transaction sets nested to 1. The next close only brings
			// it back to 0 and leaves the file open.
			if (nested > 0) {
				nested--;
			} else if (isOpen()) {
				// transactions left open are ended before the file is closed
				while (db.inTransaction()) {
					db.endTransaction();
					lock.unlock();
				}
				db.close();
			}
		} catch (RuntimeException e) {
			throw fail(e);
		} finally {
			lock.unlock();
		}
	}

	public void execSQL(String sql) throws DBException {
		error = null;
		lock.lock();
		try {
			db.execSQL(sql);
		} catch (RuntimeException e) {
			throw fail(e);
		} finally {
			lock.unlock();
		}
	}

	public Cursor execSQLWithCursor(String sql) throws DBException {
		error = null;
		lock.lock();
		try {
			// filled reads the rows in before the lock is released.
			return filled(db.rawQuery(sql, null));
		} catch (RuntimeException e) {
			throw fail(e);
		} finally {
			lock.unlock();
		}
	}

	public Cursor select(String table, String[] columns, String selection) throws DBException {
		error = null;
		lock.lock();
		try {
			// selection is raw WHERE text with no bound arguments; null selects every row.
			return filled(db.query(table, columns, selection, null, null, null, null));
		} catch (RuntimeException e) {
			throw fail(e);
		} finally {
			lock.unlock();
		}
	}

	public void update(String table, ContentValues values, String whereClause) throws DBException {
		error = null;
		lock.lock();
		try {
			// The count of changed rows is dropped. A null whereClause updates every row.
			db.update(table, values, whereClause, null);
		} catch (RuntimeException e) {
			throw fail(e);
		} finally {
			lock.unlock();
		}
	}

	public void beginTransaction() throws DBException {
		error = null;
		// After a successful begin the lock stays held until endTransaction. It is released here
		// only when beginning fails.
		lock.lock();
		try {
			db.beginTransaction();
		} catch (RuntimeException e) {
			lock.unlock();
			throw fail(e);
		}
	}

	public void setTransactionSuccessful() {
		error = null;
		lock.lock();
		try {
			db.setTransactionSuccessful();
		} catch (RuntimeException e) {
			// The failure is recorded in error but not thrown, so callers learn of it only through
			// getError.
			fail(e);
		} finally {
			lock.unlock();
		}
	}

	public void endTransaction() throws DBException {
		error = null;
		try {
			// Ends the SQLite transaction first, then releases one hold on the lock if this thread
			// has one.
			db.endTransaction();
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		} catch (RuntimeException e) {
			throw fail(e);
		}
	}

	/**
	 * Runs the ';'-separated statements of the stream in one transaction. A ';' inside quotes, a
	 * '--' comment or the body of a CREATE TRIGGER does not end a statement. After cancelSync() it
	 * stops at the next statement and keeps nothing.
	 */
	public void execMultipleQueryByIO(InputStream inputStream) throws DBException {
		error = null;
		// A cancel requested before this call is cleared. Only cancelSync calls made while the
		// script runs stop it.
		cancel = false;
		Reader in = new InputStreamReader(inputStream, java.nio.charset.StandardCharsets.UTF_8);
		StringBuilder statement = new StringBuilder();
		// The open quote character, or 0 outside quotes. While it is set, a ';' is kept in the
		// statement.
		char quote = 0;
		lock.lock();
		try {
			db.beginTransaction();
			try {
				int c;
				boolean comment = false;
				// cancel is checked before each character is read. The statement read so far is
				// not run once cancel is seen.
				while (!cancel && (c = in.read()) != -1) {
					char ch = (char) c;
					if (comment) {
						// A comment runs to the end of the line. The newline itself falls through
						// and is appended, so lines stay apart.
						comment = ch != '\n';
						if (comment) {
							continue;
						}
					} else if (quote != 0) {
						if (ch == quote) {
							quote = 0;
						}
					} else if (ch == '-' && statement.length() > 0
							&& statement.charAt(statement.length() - 1) == '-') {
						// The first '-' was already appended, so on the second it is removed and
						// the rest of the line is skipped. Example: "a -- b\nc" keeps "a \nc".
						statement.setLength(statement.length() - 1);
						comment = true;
						continue;
					} else if (ch == '\'' || ch == '"') {
						// Single and double quotes each open a run closed only by the same
						// character. A doubled '' closes and reopens the run, so the text is kept
						// the same.
						quote = ch;
					} else if (ch == ';' && !OPEN_TRIGGER.matcher(statement).matches()) {
						// The ';' is not appended. The statement runs without it and the builder
						// is emptied.
						run(statement);
						continue;
					}
					statement.append(ch);
				}
				// The last statement may lack a ';'. The transaction is marked successful only
				// when no cancel and no exception occurred, so a cancelled or failing script keeps
				// none of its changes.
				if (!cancel) {
					run(statement);
					db.setTransactionSuccessful();
				}
			} finally {
				// Runs on every path, and commits only when marked successful above.
				db.endTransaction();
			}
		} catch (IOException e) {
			// A read failure is reported with code -1, like any other error without a code.
			error = new DbError(-1, e.getMessage());
			throw new DBException(e.getMessage());
		} catch (RuntimeException e) {
			throw fail(e);
		} finally {
			lock.unlock();
		}
	}

	public void cancelSync() {
		cancel = true;
	}

	public DbError getError() {
		return error;
	}

	private void run(StringBuilder statement) {
		String sql = statement.toString().trim();
		statement.setLength(0);
		// Blank statements, such as those from ";;" or trailing whitespace, are skipped.
		if (sql.length() > 0) {
			db.execSQL(sql);
		}
	}

	private static Cursor filled(Cursor cursor) {
		if (cursor != null) {
			// getCount makes the cursor read its rows now, while the caller still holds the lock.
			cursor.getCount();
		}
		return cursor;
	}

	private DBException fail(RuntimeException e) {
		String message = e.getMessage();
		int code = -1;
		if (message != null) {
			Matcher m = CODE.matcher(message);
			if (m.find()) {
				// With no "code n" in the message, code stays -1. message may be null, and then
				// the DbError and the DBException carry null.
				code = Integer.parseInt(m.group(1));
			}
		}
		error = new DbError(code, message);
		return new DBException(message);
	}
}
