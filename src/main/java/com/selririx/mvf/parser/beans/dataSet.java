/*
 * Runs the element's SQL on the shared database and turns each row into a MapContext keyed by
 * column name. getResultAsCollection evaluates the content template first and caches rows under
 * the resulting SQL text. resetData empties that cache, and clone gives each copy an empty cache
 * of its own.
 */
package com.selririx.mvf.parser.beans;

import android.database.Cursor;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.MapContext;
import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.db.DBManager;
import com.selririx.mvf.db.IDataBase;
import com.selririx.mvf.parser.DataSet;
import com.selririx.mvf.parser.Screen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The dataSet element: its content is an SQL template run on the site database, and its name is
 * how templates and data providers find its rows. Rows are read once for each SQL text until
 * resetData().
 */
public class dataSet extends BaseScreenElement implements DataSet {

	public static final String NAME_ATTR = "name";

	private final String[] attributArray = { NAME_ATTR };

	private String name;
	/**
	 * Keyed by the evaluated SQL, not by the template, so values that change the SQL get new rows,
	 * while rows kept under the old text stay until resetData.
	 */
	private HashMap<String, List<Context>> results = new HashMap<String, List<Context>>();

	@Override
	public String getID() {
		return name;
	}

	@Override
	public List<Context> getResultAsCollection(Screen screen) throws MustacheException, IOException {
		// The content is a template, so the SQL can depend on values in the screen's context.
		String sql = getContent(screen);
		List<Context> rows = results.get(sql);
		if (rows == null) {
			rows = read(sql);
			results.put(sql, rows);
		}
		return rows;
	}

	/** A database opened here is closed here, so a running transaction is left alone. */
	private static List<Context> read(String sql) {
		List<Context> rows = new ArrayList<Context>();
		IDataBase db = DBManager.getInstance().getDataBase();
		boolean wasOpen = db.isOpen();
		if (!wasOpen) {
			db.open();
		}
		Cursor cursor = db.execSQLWithCursor(sql);
		// A null cursor gives an empty list, which is cached like any other result.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Context row = new MapContext();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// Every value is read as text, and a NULL column becomes an empty string, so
					// templates always find the key.
					row.addValue(cursor.getColumnName(i), cursor.isNull(i) ? "" : cursor.getString(i));
				}
				rows.add(row);
			}
			cursor.close();
		}
		if (!wasOpen) {
			db.close();
		}
		return rows;
	}

	@Override
	public void resetData() {
		results.clear();
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		dataSet copy = (dataSet) super.clone();
		// Replacing the map keeps the copy from reading or filling the cache of the original.
		copy.results = new HashMap<String, List<Context>>();
		return copy;
	}

	@Override
	protected String[] setAttributeArray() {
		return attributArray;
	}
}
