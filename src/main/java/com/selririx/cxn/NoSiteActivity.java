/*
 * Screen shown when no site is configured: its one button opens the site list, and Back asks
 * IntermediateActivity to shut the app down instead of just closing this screen.
 */
package com.selririx.cxn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class NoSiteActivity extends Activity 
{
    private Button btnSettings;
    private LinearLayout btnLayoutNoSite;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nosite);
        
        initControls();
        addListeners();
    }
    
    private void initControls() 
    {
        btnSettings = (Button)findViewById(R.id.btnNositeSettings);
        btnLayoutNoSite = (LinearLayout)findViewById(R.id.btnLayoutNoSite);
        
        Display display = getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        // Puts the button block's top margin at 60% of the display height; for example, a height
        // of 800 gives 480.
        int startPoint = (int)(height*0.6);
        
        // Copying the existing params keeps the other three margins unchanged.
        ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(btnLayoutNoSite.getLayoutParams());
        marginParams.setMargins(marginParams.leftMargin, startPoint, marginParams.rightMargin,
                marginParams.bottomMargin);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
        btnLayoutNoSite.setLayoutParams(layoutParams);
        btnLayoutNoSite.setGravity(Gravity.CENTER_HORIZONTAL);  
    }
    
    private void addListeners() 
    {
        btnSettings.setOnClickListener(new android.view.View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                Intent intent = new Intent(NoSiteActivity.this, SiteListActivity.class);
                startActivity(intent);
                // Finishing means Back from the site list does not return here.
                NoSiteActivity.this.finish();
            }
        });
    }
    
    /* Inherited standard method for catch events.
     * Return = close application.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // The Back key is always consumed; CLEAR_TOP removes any activities above an existing
        // IntermediateActivity in the task before it receives the shut_down extra.
        boolean res = true;
        
        if(keyCode == KeyEvent.KEYCODE_BACK) 
        {
            Intent mainActivity = new Intent(this,
                    IntermediateActivity.class);
            mainActivity.putExtra("shut_down", true);
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainActivity);
        }
        else 
        {
            res = super.onKeyDown(keyCode, event);
        }
        
        return res; 
    } 
}
