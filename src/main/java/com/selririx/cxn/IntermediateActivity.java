/*
 * Launch gate that goes to NoSiteActivity when SiteStaticDAO has no site, or to PINScreenActivity
 * otherwise, unless the intent carries "shut_down" true. A private "app_crash" preference is set
 * to true once the next screen has been started. It is reset to false in onStop and onDestroy. If
 * it still reads true at onStart, the activity finishes without forwarding.
 */
package com.selririx.cxn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.selririx.cxn.app.db.SiteStaticDAO;

/**
 * Activity for redirect to PIN/NoSite Activity 
 */
public class IntermediateActivity extends Activity {
    
    private SharedPreferences prefs;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.splash);
        prefs = getPreferences(Context.MODE_PRIVATE);
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onStart() {
        
        boolean isFinishing = getIntent().getBooleanExtra("shut_down", false);
        
        //If it is called from the child activity  
        if (isFinishing){  
            finish();  
        } else {
            if (prefs.getBoolean("app_crash", false)) {
                finish();
            } else {
                Intent intent = null;
                SiteStaticDAO staticDAO = SiteStaticDAO.getInstance(this);
                if (!staticDAO.hasAnySite()) {
                    intent = new Intent(this, NoSiteActivity.class);
                } else {
                    intent = new Intent(this, PINScreenActivity.class);
                }
                startActivity(intent);
                //All have finished it succesfully so far.
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("app_crash", true);
                ed.commit();
            }
        }

        super.onStart();
        
    }

    
    @Override
    protected void onDestroy() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("app_crash", false);
        ed.commit();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Resets the flag on every stop, so it stays true only from the forward in onStart until
        // this activity stops.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("app_crash", false);
        ed.commit();
        super.onStop();
    }

}
