/*
 * Activity with no layout that starts MVXMLActivity with the fileNameAttr and listViewAttr extras
 * copied over, then finishes at once.
 */
package com.selririx.cxn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BufferActivity extends Activity {
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent lastActivity = new Intent(this, MVXMLActivity.class);
        
        // CLEAR_TOP removes any activities above an existing MVXMLActivity in its task, so that
        // instance is brought back to the front.
        lastActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                              Intent.FLAG_ACTIVITY_NEW_TASK);
        
        lastActivity.putExtra("fileNameAttr", getIntent().getStringExtra("fileNameAttr"));
        // A missing listViewAttr is passed on as -1.
        lastActivity.putExtra("listViewAttr", getIntent().getIntExtra("listViewAttr", -1));
        startActivity(lastActivity);
        finish();
    }
    
}
