/*
 * Applied as a post-condition command, it starts a sync through the sync service. applyTo raises
 * the static isSync flag, cancels the app lock, resets and redraws the parent screen, and then
 * runs the service. If no service reference is held yet, the service is both started and bound,
 * and the connection callback gives it the active site before beginning the sync. Once bound,
 * later applications call doSync directly.
 */
package com.selririx.cxn.parser.command;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.selririx.cxn.app.AppLockTimer;
import com.selririx.cxn.app.db.SiteDynamicDAO;
import com.selririx.cxn.app.db.SiteStaticDAO;
import com.selririx.cxn.app.listeners.SyncListner;
import com.selririx.cxn.app.pojo.Site;
import com.selririx.cxn.sync.SyncModule;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.beans.PostConditionCommand;
import com.selririx.mvf.parser.beans.command.BaseCommand;

public class cxnStartSync extends BaseCommand implements PostConditionCommand, SyncListner{

	private SyncModule syncModule;
	private Activity activity;
	private Screen parentScreen;
	private Intent serviceIntent;


	/**
	 * The sync begins only after setService has received the active site, because the binder
	 * arrives asynchronously after bindService returns.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
			syncModule = ((SyncModule.LocalBinder)service).getService();
			String nameActiveSite = SiteStaticDAO.getInstance(activity).getActiveSiteName();
			Site activeSite = SiteDynamicDAO.getInstance(activity).getSite(nameActiveSite);
			syncModule.setService(activeSite, activity);
			beginSync();
	    }

		public void onServiceDisconnected(ComponentName className) {
			syncModule = null;
	    }
	};



	@Override
	public void applyTo(View viewToApply, Activity activity, Screen parentScreen) {
		// Must be set before runService, since the connection callback reads activity to look up
		// the active site.
		this.activity = activity;
		this.parentScreen = parentScreen;
		
		SyncModule.isSync = true;
		AppLockTimer.getInstance().cancelLock();
		
		this.parentScreen.resetDataFlag();
		this.parentScreen.invalidate(activity);
		runService(activity);
	}

	private void runService(Context context) {
		// A null context does nothing here: no intent is built and no sync starts, yet the isSync
		// flag and lock cancel from applyTo have already taken effect.
		if(context != null) {
			serviceIntent = new Intent(context, SyncModule.class);
			if(syncModule != null) {
				beginSync();
			} else {
				// A started service, unlike one that is only bound, is not stopped when its last
				// binding goes away.
				context.startService(serviceIntent);
				context.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
			}

		}
	}

	private void beginSync() {
		// Covers a call reached after a disconnect cleared the reference: it only logs, and no
		// sync runs.
		if(syncModule != null) {
			syncModule.doSync();
		} else {			
			Log.d(getClass().getSimpleName(), "Service not created!!!");
		}
	}

	@Override
	public void handleEvent(int eventType, String info) {
				

	}

	@Override
	public void sendInfo(ServiceConnection connection, Bundle info) {

	}

	@Override
	public void loadingFinished() {
	}




}
