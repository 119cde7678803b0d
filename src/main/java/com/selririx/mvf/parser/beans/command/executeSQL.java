/*
 * Executes the element's rendered content as SQL against the database from DBManager, and applies
 * a nested onError command when the database reports an error. The database is opened, used inside
 * a transaction and closed on every run, even when a step throws.
 */
package com.selririx.mvf.parser.beans.command;

import android.app.Activity;
import android.view.View;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.db.DBManager;
import com.selririx.mvf.db.DbError;
import com.selririx.mvf.db.IDataBase;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.ScreenElement;
import com.selririx.mvf.parser.beans.PostConditionCommand;

import java.io.IOException;

public class executeSQL extends BaseCommand implements PostConditionCommand {
	
	
	private onError error;
		
	@Override
	public void addScreenElement(String name, ScreenElement object, int type) {
		// An onError child is kept apart from the nested command list, so it runs only on a
		// database error and not with the normal nested commands.
		if( object instanceof onError){
			this.error = (onError)object;
		}
		else{
			super.addScreenElement(name, object, type);
		}
	}

	@Override
	public void applyTo(View viewToApply, Activity activity, Screen parentScreen) throws MustacheException, IOException {		
		super.applyTo(viewToApply, activity, parentScreen);
		
		
		IDataBase db = DBManager.getInstance().getDataBase();
		String content = getContent(parentScreen);
		db.open();
		db.beginTransaction();
		try {
			db.execSQL(content);
			DbError dbError = db.getDbError();
			
			if( error != null && dbError != null){
				// The error command gets this command's context first, then errorCode and
				// errorMessage are added so its templates can use them.
				error.setContext(getContext(parentScreen));
				Context ctx = error.getContext(parentScreen);
				ctx.addValue("errorCode", dbError.getErrorCode());
				ctx.addValue("errorMessage", dbError.getErrorMessage());
				error.applyTo(viewToApply, activity, parentScreen);
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
}
