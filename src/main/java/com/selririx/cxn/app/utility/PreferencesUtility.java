/*
 * Records in an Activity's private preferences which sites have been received, storing the value
 * "received" under the site's outsideUrl, or under insideUrl when outsideUrl is null or empty.
 * setContext must first be given an Activity, since every method casts the stored context to
 * Activity.
 */
package com.selririx.cxn.app.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.selririx.cxn.app.pojo.Site;

public class PreferencesUtility {
	
	private static Context context;
	
	private static PreferencesUtility instance = null;

	private PreferencesUtility() {

	}

	public static PreferencesUtility getInstance() {
		if (instance == null) {
			instance = new PreferencesUtility();
		}
		return instance;
	}

	/**
	 * Keeps only the first context given; later calls are ignored, even with a different Activity.
	 */
	public void setContext(Context cnt){
		if(context == null){
			context = cnt;
		}
	}

	
	
	public  void writeReceivedSite(Site s){
        SharedPreferences prefs = ((Activity)context).getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        if(s.getOutsideUrl() == null || "".equals(s.getOutsideUrl())){
        	ed.putString(s.getInsideUrl() ,"received");
        } else {
        	ed.putString(s.getOutsideUrl() ,"received");
        }
        // commit writes synchronously before returning.
        ed.commit();
	}
	
	public  boolean isSiteReceived(Site s){
		 SharedPreferences prefs = ((Activity)context).getPreferences(Activity.MODE_PRIVATE);
		 String mark;
	     if(s.getOutsideUrl() == null || "".equals(s.getOutsideUrl())){
	    	 mark = prefs.getString(s.getInsideUrl() ,"");
	     } else {
	    	 mark = prefs.getString(s.getOutsideUrl() ,"");
	     }
	        
		// A missing key yields the default "", so only a stored "received" returns true.
		return mark == null ? false : "received".equals(mark) ? true : false;
	}
	
	public  void removeSite(Site s){
		SharedPreferences prefs = ((Activity)context).getPreferences(Activity.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    if(s.getOutsideUrl() == null || "".equals(s.getOutsideUrl())){
	    	editor.remove(s.getInsideUrl());
	    } else {
	    	editor.remove(s.getOutsideUrl());
	    }
	    editor.commit();
	}

}
