package com.selririx.cxn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selririx.cxn.app.db.SiteDynamicDAO;
import com.selririx.cxn.app.listeners.SyncListner;
import com.selririx.cxn.app.pojo.Site;
import com.selririx.cxn.sync.FileManager;
import com.selririx.cxn.sync.SyncModule;

import java.util.Calendar;

public class AboutSiteActivity extends Activity implements SyncListner {
    
    public static final String SUPPORT = "1-800-555-0100";
    
    private Button     btnGenStngs;
    private TextView   txvBldVers;
    private TextView   txvAppVers;
    private TextView   txvSiteVers;
    private TextView   txvOS;
    private TextView   txvDevModel;
    private TextView   txvSup;
    private AlertDialog dialogToShow;
    private Messenger  messenger;
    private Site       selectedSite;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.about);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // If the intent has no extras, selectedSite stays null and FileManager is given null.
            selectedSite = (Site) extras.get("selected site");
        }
        
        // initControls must run first, because writeAboutData and addListeners use the views it
        // looks up.
        initControls();
        writeAboutData();
        addListeners();
        // handleEvent needs this messenger; events only come after onResume registers the
        // listener, which follows onCreate.
        messenger = new Messenger(this, null, dialogToShow);
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        SyncModule.addListenerStaticaly(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Passes null in place of this activity, undoing the registration made in onResume.
        SyncModule.addListenerStaticaly(null);
    }
    
    private void initControls() {
        btnGenStngs = (Button) findViewById(R.id.btnSiteAboutStng);
        txvSup = (TextView) findViewById(R.id.etrSiteAboutSup);
        txvSiteVers = (TextView) findViewById(R.id.etrSiteAboutStVers);
        txvAppVers = (TextView) findViewById(R.id.etrSiteAboutAppVers);
        txvBldVers = (TextView) findViewById(R.id.etrSiteAboutBldVers);
        txvDevModel = (TextView) findViewById(R.id.etrSiteAboutDevMod);
        txvOS = (TextView) findViewById(R.id.etrSiteAboutOS);
        updateCurrentYear();
    }
    
    @SuppressWarnings("deprecation")
    private void updateCurrentYear() {
        TextView copyrightView = (TextView) findViewById(R.id.lblSiteAboutCompany);
        Calendar now = Calendar.getInstance();
        // The resource string is used as a format pattern, and the year is passed to it as a
        // string argument.
        copyrightView.setText(String.format(getString(R.string.aboutNameCompany),
                              String.valueOf(now.get(Calendar.YEAR))));
    }
    
    private void addListeners() {
        
        btnGenStngs.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    private void writeAboutData() {
        txvSiteVers.setText(getSiteVersion());
        txvAppVers.setText(getMarketVersion());
        txvBldVers.setText(getBuildVersion());
        txvDevModel.setText(android.os.Build.MODEL);
        txvOS.setText("" + android.os.Build.VERSION.RELEASE);
        txvSup.setText(getSupport());
    }
    
    private String getSupport() {
        SiteDynamicDAO dynamicDao = SiteDynamicDAO.getInstance(this);
        String support = dynamicDao.getSupportContact();
        
        // Only a null contact falls back to the SUPPORT constant; an empty string from the DAO is
        // shown as it is.
        if (support == null) {
            support = SUPPORT;
        }
        
        return support;
    }
    
    private String getMarketVersion() {
        String s = null;
        
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            
            // A missing PackageInfo and a failed lookup both give an empty version string; a null
            // versionName is returned as it is.
            if (pinfo == null) {
                s = "";
            } else {
                s = pinfo.versionName;
            }
            
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            s = "";
        }
        
        return s;
    }
    
    /**
     * Get Site version
     */
    private String getSiteVersion() {
        FileManager manager = new FileManager(this, selectedSite);
        return manager.getPackageVersion();
    }
    
    private String getBuildVersion() {
        return getResources().getString(R.string.build_version);
    }
    
    @Override
    public void sendInfo(ServiceConnection conn, Bundle info) {
    }
    
    @Override
    public void loadingFinished() {
    }
    
    @Override
    public void handleEvent(int messageType, String message) {
        // Every event type is forwarded unchanged, with null as the third argument.
        messenger.switchHandleEvent(messageType, message, null);
    }
}
