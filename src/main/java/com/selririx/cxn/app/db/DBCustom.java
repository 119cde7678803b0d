/*
 * Uses NSSQLiteDatabase with CXN_SYNC.db in the active site's directory, the same path CryptoDB
 * builds. setContext must be called before getPathDB. It always reports a null error, and stream
 * queries and cancelSync do nothing.
 */
package com.selririx.cxn.app.db;

import android.content.Context;

import com.selririx.mvf.db.DbError;
import com.selririx.mvf.db.NSSQLiteDatabase;

import java.io.File;
import java.io.InputStream;

public class DBCustom extends NSSQLiteDatabase  {

	private Context context;
	@Override
	public String getPathDB() {
		
		SiteStaticDAO staticDAO = SiteStaticDAO.getInstance(context);
		return staticDAO.getActiveSiteDirPath() + File.separator
				+ "CXN_SYNC.db";
	}
	
	@Override
	public void setContext(Context context){
		this.context = context;
	}
	
	@Override
	public DbError getDbError() {
		return null;
	}

	@Override
	public void execMultipleQueryByIO(InputStream inputStream) {
	}

	@Override
	public void cancelSync() {
		
	}
}
