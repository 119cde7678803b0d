/*
 * Base activity that closes itself on logout. onCreate registers a receiver for the logout
 * broadcast and onDestroy unregisters it, so each live screen holds one receiver for exactly its
 * lifetime. On receipt the receiver empties the stored screens and the tab bar kept statically in
 * CxnApplication, then finishes the activity.
 */
package com.selririx.cxn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

/**
 * An activity of the site's screens: the logout broadcast of cxnLogout (ACTION_MAIN with the
 * type content://kill) finishes it and drops the stored screens and tabs, so back after the next
 * login opens none of them and its screens show their own tabs.
 */
public class BaseActivity extends Activity {

    public static final String LOGOUT_TYPE = "content://kill";

    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every open BaseActivity gets the broadcast and clears the same static state, so the
            // clear runs once per open activity.
            CxnApplication.activityStack.clear();
            CxnApplication.tabBarScreen = null;
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        try {
            filter.addDataType(LOGOUT_TYPE);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
        // From API level 33 this flag keeps broadcasts from other apps from reaching the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(logoutReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(logoutReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(logoutReceiver);
        super.onDestroy();
    }
}
