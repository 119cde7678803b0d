package com.selririx.cxn;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * On first use, seeds the app database by copying a prepared SQLite file from external storage.
 */
public class LoaderDB extends SQLiteOpenHelper {
	private Context context;
	private final String PATH_DB_CARD= "/sdcard/MMD.sqlite"; //file path to DB that was copied on SD card
	private final String PATH_DB;
	
	
	public LoaderDB(Context ctx) {
		// Version 1 with empty onCreate and onUpgrade: the schema comes only from the copied file.
		super(ctx, "testDB.db", null, 1);
		this.context = ctx;
		String packageName=context.getPackageName(); //get the name
		PATH_DB = "/data/data/"+packageName+"/databases/testDB.db";
	}

	/**
	 * Copying SQLite DB to the app's path like /data/data/&lt;package&gt;/databases/testDB.db
	 */
	public void loadDB() {
		boolean isExist = checkDataBase(PATH_DB);
		// The copy runs only when the database file is absent, so an existing file is never
		// overwritten.
		if (!isExist) {
			try {
				//Create virtual DB, closed before the copy overwrites its file
				SQLiteDatabase db = this.getWritableDatabase();
				db.close();
				//put my DB
				copyDataBase();
			} catch (IOException e) {
				
				// The empty or partly copied file is removed, so the next call copies again.
				context.deleteDatabase("testDB.db");
				// IO failures, including a missing source file, reach the caller as unchecked
				// exceptions.
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * The file exist
	 * @param pathDB of myDB in virtual memory os android (path to my DB)
	 * @return yes or no file exist
	 */
	private boolean checkDataBase(String pathDB) {
		File file = new File(pathDB);
		return file.exists();
	}

	
	/**
	 * Copy the file from SD card to application's virtual memory of the OS
	 * @throws IOException
	 */
	private void copyDataBase() throws IOException {
		InputStream myInput = new FileInputStream(PATH_DB_CARD);
		// Path to the just created empty db
		OutputStream myOutput = new FileOutputStream(PATH_DB);
		
		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// Copies in 1 KB chunks until read returns -1 at end of file.
		while ( (length = myInput.read(buffer)) > 0){
			myOutput.write(buffer, 0, length);
		}

		
		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}	
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
