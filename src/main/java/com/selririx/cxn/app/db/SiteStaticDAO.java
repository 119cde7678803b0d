package com.selririx.cxn.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.selririx.mvf.db.DBManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton over the local file CXN_SYNCs.db. settings holds one row with the current and selected
 * site codes. site_config maps each site code to its directory path.
 */
public class SiteStaticDAO {

	

	/** The Constant DATABASE_VERSION. */
	private static final int DATABASE_VERSION = 5;
	
	/** The Constant DATABASE_NAME. */
	private static final String DATABASE_NAME = "CXN_SYNCs.db";
	
	/** The Constant CREATE_TABLE_TEMPLATE. */
	private static final String CREATE_TABLE_TEMPLATE = "CREATE TABLE IF NOT EXISTS {0} ({1})";
	
	
	/** The Constant DROP_TABLE_TEMPLATE. */
	private static final String DROP_TABLE_TEMPLATE = "DROP TABLE IF EXISTS {0}";
	
	/** The Constant TABLE_NAME_STNG. */
	public static final String TABLE_NAME_STNG = "settings";
	
	/** The Constant FIELDS_STNG. */
	public static final String FIELDS_STNG = "current_site_code TEXT, selected_site_code TEXT";
	
	/** The Constant FIELD_LIST. */
	public static final String[] FIELDS_LIST_STNG = "current_site_code,selected_site_code".split(",");
	
	/** The Constant TABLE_NAME_SITE_CNFG. */
	public static final String TABLE_NAME_SITE_CNFG = "site_config";
	
	/** The Constant FIELDS_SITE_CNFG. */
	public static final String FIELDS_SITE_CNFG = "site_code TEXT, site_id TEXT";

	/** The Constant FIELD_LIST. */
	public static final String[] FIELDS_LIST_SITE_CNFG = "site_code,site_id".split(",");

	private static SiteStaticDAO instance;

	/**
	 * Get the instance.
	 * 
	 * @return single instance of SiteStaticDAO.
	 */
	public static SiteStaticDAO getInstance(Context context) {
		// Only the first caller's context is kept; later contexts are ignored.
		if(instance == null){
			instance = new SiteStaticDAO(context);
		}
		return instance;
	}

	/**
	 * Private constructor.
	 */
	private SiteStaticDAO(Context context) {
		this.context = context;
		helper = new DatabaseOpenHelper();
	}

	/** The context. */
	private Context context;

	/** The helper. */
	private DatabaseOpenHelper helper;

	/**
	 * Adds the site.
	 *
	 * @param siteCode the site code
	 * @param sitePath the site path
	 */
	public void addSite(String siteCode, String sitePath) {
		Log.d("--writeInDB--", "--");
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(FIELDS_LIST_SITE_CNFG[0], siteCode);
		// The path is stored in the site_id column.
		values.put(FIELDS_LIST_SITE_CNFG[1], sitePath);
		
		try {
			db.beginTransaction();
			db.insert(TABLE_NAME_SITE_CNFG, null, values);
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			// Failures surface as unchecked exceptions. setTransactionSuccessful is skipped, so
			// the insert is rolled back.
			throw new RuntimeException(ex);
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Gets the site dir path.
	 *
	 * @param siteCode the site code
	 * @return the site dir path
	 */
	public String getSiteDirPath(String siteCode){
		String res = null;
		SQLiteDatabase db = helper.getWritableDatabase();
		// Returns null when the code has no row. If several rows share the code, the first one
		// wins.
		Cursor cur = db.query(TABLE_NAME_SITE_CNFG, FIELDS_LIST_SITE_CNFG,
				FIELDS_LIST_SITE_CNFG[0] + " = ?",
				new String[] { siteCode }, null,
				null, null);
		if (cur != null) {
			if(cur.moveToFirst()){
				// Index 1 is site_id, which holds the directory path.
				res = cur.getString(1);
			}

			cur.close();
		}
		return res;		
	}
	
	/**
	 * Sets the site dir path.
	 *
	 * @param siteName the site code
	 * @param path the site dir path
	 */
	public void setSiteDirPath(String siteName,String path){
		SQLiteDatabase db = helper.getWritableDatabase();		
		ContentValues values = new ContentValues();
		values.put(FIELDS_LIST_SITE_CNFG[1], path);
		// Updates every row with that code; an unknown code changes nothing.
		db.update(TABLE_NAME_SITE_CNFG, values, FIELDS_LIST_SITE_CNFG[0] + " = ?", new String[] { String.valueOf(siteName) });		
	}
	
	public String getActiveSiteDirPath(){
		String nameActiveSite = getActiveSiteName();		
		// Returns null when the active name has no site_config row.
		return getSiteDirPath(nameActiveSite);
	}
	
	/**
	 * Checks for any site.
	 *
	 * @return true, if successful
	 */
	public boolean hasAnySite(){
	    boolean res = false;
	    SQLiteDatabase db = helper.getWritableDatabase();
		Cursor query = db.query(TABLE_NAME_SITE_CNFG, FIELDS_LIST_SITE_CNFG, null,
				null, null, null, null);
		if(query.moveToFirst()) {
			res = true;
		} 
		query.close();	
	    return res;
	}
	
	/**
     * Retrieves the number of sites available in the device.
     *
     * @return the count of sites available in the device, -1 if error retrieving the count.
     */
    public int getCountSites() {
        // Stays -1 only if the count query returns no row.
        int res = -1;
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cur = db.rawQuery("select count(*) from " + TABLE_NAME_SITE_CNFG, null);
        if (cur != null) {
            if(cur.moveToFirst()){
                res = cur.getInt(0);
            }
            cur.close();
        }
        return res;
    }
	
	/**
	 * Gets the sites names.
	 *
	 * @return the sites names
	 */
	public List<String> getSitesNames(){
		List<String> result = new ArrayList<String>();
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cur = db.query(TABLE_NAME_SITE_CNFG, FIELDS_LIST_SITE_CNFG, null,
				null, null, null, FIELDS_LIST_SITE_CNFG[0]);
		if(cur.moveToFirst()){
			do{
				result.add(cur.getString(0));
			}while(cur.moveToNext());
		}
		cur.close();
		return result;
	}
	
	
	/**
	 * Update site list.
	 *
	 * @param siteId the site id
	 * @param newSiteCode the new site code
	 */
	public void updateSiteList(String siteId, String newSiteCode) {
	    SQLiteDatabase db = helper.getWritableDatabase();
	    
	    Log.d("--site_b--",siteId);
	    Log.d("--site_n--",newSiteCode);
	    
	    ContentValues cv = new ContentValues();
	    cv.put(FIELDS_LIST_SITE_CNFG[0], newSiteCode);

	    db.beginTransaction();
    	try {
    		// Renames the code of every row whose site_id (the stored path) matches. Any failure
    		// ends the transaction without a commit and surfaces as an unchecked exception.
    		db.update(TABLE_NAME_SITE_CNFG, cv, FIELDS_LIST_SITE_CNFG[1] + " = ?", new String[] { String.valueOf(siteId) });
    		
    		db.setTransactionSuccessful();
    		
    	} catch (Exception e) {
    		throw new RuntimeException(e);
    	} finally {
    		db.endTransaction();
    	} 
    	
	}

	/**
	 * Gets the active site name.
	 * 
	 * @return the active site name.
	 */
	public String getActiveSiteName() {
		String res = null;
		SQLiteDatabase db = helper.getWritableDatabase();
		// settings has one row, seeded in onCreate. Index 0 is current_site_code, which is a
		// single space until first set.
		Cursor cur = db.query(TABLE_NAME_STNG, FIELDS_LIST_STNG, null,
				null, null, null, null);
		if (cur != null) {
			if(cur.moveToFirst()){
				res = cur.getString(0);
			}

			cur.close();
		}
		return res;
	}

	/**
	 * Sets the active site name.
	 * 
	 * @param siteCode
	 *            the site code.
	 */
	public void setActiveSiteName(String siteCode) {
		Log.d("--setActiveSiteName--", "");
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(FIELDS_LIST_STNG[0], siteCode);
		// With no where clause, this updates every settings row, which is the single seeded row.
		db.update(TABLE_NAME_STNG, values, null, null);
		// Both the local database and the shared DBManager database are closed, so the next open
		// resolves the new active site's path.
		db.close();
		DBManager.getInstance().getDataBase().close();
	}

	/**
	 * Gets the selected site name.
	 * 
	 * @return the selected site name.
	 */
	public String getSelectedSiteName() {
		String res = null;
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cur = db.query(TABLE_NAME_STNG, FIELDS_LIST_STNG, null,
				null, null, null, null);
		if (cur != null) {
			if(cur.moveToFirst()){
				// Index 1 is selected_site_code.
				res = cur.getString(1);
			}

			cur.close();
		}
		return res;
	}

	/**
	 * Sets the selected site name.
	 * 
	 * @param siteCode
	 *            the siteCode.
	 */
	public void setSelectedSiteName(String siteCode) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Log.d("--setSelectedSiteName--", "");
		ContentValues values = new ContentValues();
		values.put(FIELDS_LIST_STNG[1], siteCode);
		db.update(TABLE_NAME_STNG, values, null, null);
	}
	
	/**
	 * Delete site.
	 *
	 * @param nameSelectedSite the name selected site
	 */
	public void deleteSite(String nameSelectedSite) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Log.d("SiteStaticDAO", "Bug fix: deleting site from " + db.getPath());
		try {
			db.beginTransaction();
			// Removes every row with that code. The settings row is left unchanged, even if it
			// names the deleted site.
			db.delete(TABLE_NAME_SITE_CNFG, FIELDS_LIST_SITE_CNFG[0] + " = ?", new String[] {nameSelectedSite});				
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			db.endTransaction();
		}
	}
	
	public void executeSQL(String sqlString){
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL(sqlString);
	}
	

	/**
	 * The Class DatabaseOpenHelper.
	 */
	private class DatabaseOpenHelper extends SQLiteOpenHelper {

		/**
		 * Instantiates a new database open helper.
		 */
		private DatabaseOpenHelper() {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.
		 * sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				// Both tables and the seed row are created in one transaction, so a failure leaves
				// none of them.
				db.beginTransaction();
				String querySites = MessageFormat.format(
						CREATE_TABLE_TEMPLATE, TABLE_NAME_STNG, FIELDS_STNG);
				db.execSQL(querySites);
				querySites = MessageFormat.format(
						CREATE_TABLE_TEMPLATE, TABLE_NAME_SITE_CNFG, FIELDS_SITE_CNFG);
				db.execSQL(querySites);			
				createFirstRow(db);				
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			} finally {
				db.endTransaction();
			}
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database
		 * .sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version increase drops both tables, losing all sites and the active site, then
			// recreates them empty apart from the seed row.
			if (newVersion > oldVersion){
				String querySites = MessageFormat.format(DROP_TABLE_TEMPLATE, TABLE_NAME_STNG);
				db.execSQL(querySites);
				querySites = MessageFormat.format(DROP_TABLE_TEMPLATE, TABLE_NAME_SITE_CNFG);
				db.execSQL(querySites);
				onCreate(db);
			}
		}

		/**
		 * Create the first row.
		 *
		 * @param db the db
		 */
		private void createFirstRow(SQLiteDatabase db){
			String insert ="INSERT into "+TABLE_NAME_STNG+" ("+FIELDS_LIST_STNG[0]+", "+FIELDS_LIST_STNG[1]+") values (?, ?)";
			SQLiteStatement insertSt =  db.compileStatement(insert);
			// Seeds both columns with a single space. The setters only run updates, so this row
			// must exist for them to store anything.
			insertSt.bindString(1," ");
			insertSt.bindString(2," ");
			insertSt.executeInsert();
		}
	}

}
