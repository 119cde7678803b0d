/*
 * Sets up the process on start. It stores the application context for static access, initialises
 * DBManager with the database name read from resources, and registers the template functions with
 * MustacheTemplateEngine. It also holds public static state open to any class: the site's tab bar
 * list and a stack of ScreenObject entries.
 */
package com.selririx.cxn;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.caldavik.jmustache.FunctionValue;
import com.selririx.jmustache.ContentsOfFileFunction;
import com.selririx.jmustache.CxnPathToSiteMVXML;
import com.selririx.jmustache.CxnSyncValue;
import com.selririx.jmustache.LiteralFunction;
import com.selririx.jmustache.Online;
import com.selririx.jmustache.PathToResourcesFunction;
import com.selririx.mvf.ScreenObject;
import com.selririx.mvf.db.DBManager;
import com.selririx.mvf.parser.MustacheTemplateEngine;
import com.selririx.mvf.parser.beans.view.tab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class CxnApplication extends Application {
    
    /* Which tabbar screens this site has */
    public static ArrayList<tab> tabBarScreen;
    
    public static Stack<ScreenObject> activityStack = new Stack<ScreenObject>();
    
    /**
     * Null until onCreate runs, so getContext returns null before the application has been
     * created.
     */
    private static Context appContext = null;
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("-------->> CxnApplication <<------", "onCreate");
        appContext = getApplicationContext();
        String className = getResources().getString(R.string.dbname);
        // The database is initialised before the template functions are registered.
        DBManager.initClassNameDB(className, getApplicationContext());
        initializeTEfunctions();
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    //initialize my functions
    private void initializeTEfunctions() {
        HashMap<String, Class<? extends FunctionValue>> functionsMap = new HashMap<String, Class<? extends FunctionValue>>();
        functionsMap.put("cxnPathToSiteMVXML", PathToResourcesFunction.class);
        functionsMap.put("contentsOfFile", ContentsOfFileFunction.class);
        functionsMap.put("cxnIsSync",CxnSyncValue.class);
        functionsMap.put("literal", LiteralFunction.class);
        // This uses the same key as the earlier put, so it replaces PathToResourcesFunction; only
        // CxnPathToSiteMVXML stays registered under "cxnPathToSiteMVXML".
        functionsMap.put("cxnPathToSiteMVXML", CxnPathToSiteMVXML.class);
        functionsMap.put("online", Online.class);
        // Hands the whole name-to-class map to the template engine.
        MustacheTemplateEngine.initProjectFunctions(functionsMap);
    }
    
    /**
     * Get application context
     * @return the application context
     */
    public static Context getContext(){
    	return appContext;
    }
    
    
    
}
