/*
 * Lets the user enter a new site's user name, password, key and URLs, then save it, save it and go
 * to the PIN screen, or beam part of it over Bluetooth. Both save paths build the site through
 * createNewSite, register its code and directory in the static DAO, prepare its files with
 * FileManager, and store it in the dynamic DAO. The send path requests discoverable mode, prefixes
 * the adapter name, hands a settings map to a DataTransferer in transmit mode and starts it. A
 * Bluetooth state receiver, registered in onResume and removed in onStop, repeats the
 * rename-and-start steps whenever Bluetooth turns on. Transfer events come back through the inner
 * Listener handler, which stops the transfer and restores the device name.
 */
package com.selririx.cxn;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.selririx.cxn.app.db.SiteDynamicDAO;
import com.selririx.cxn.app.db.SiteStaticDAO;
import com.selririx.cxn.app.pojo.Site;
import com.selririx.cxn.app.utility.DialogUtility;
import com.selririx.cxn.beaming.BluetoothConst;
import com.selririx.cxn.beaming.DataTransferer;
import com.selririx.cxn.sync.FileManager;
import com.selririx.mvf.utility.Utility;

import java.util.HashMap;

public class NewSiteActivity extends Activity
{
   
    private RelativeLayout layoutNewSite;
    private Button btnDone;
    private Button btnSyncSite;
    private Button btnSend;
    private Button btnDel;
    private ScrollView scrvSiteNew;
    private RelativeLayout rowAbout;
    private EditText etrName;
    private EditText etrPasw;
    private EditText etrOutside;
    private EditText etrInside;
    private EditText etrKey;
    private SiteStaticDAO staticDao;
    private SiteDynamicDAO dynamicDao;
    private Listener listener;
    private DataTransferer transferer;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Non-null means registered; onStop unregisters and clears it so that regStateChangeReceiver
     * registers it again on the next resume.
     */
    BroadcastReceiver btStateReceiver;
    private AlertDialog errorDialog;
    private DialogUtility dUtility;
    private AlertDialog sendDialog;
    /**
     * Static, so the original name outlives this activity instance; null means no rename is
     * pending.
     */
    private static String oldDeviceName;
    BroadcastReceiver actionFound;
    BroadcastReceiver actionDiscoveryFinished;
    
    private static final String IS_PREDEFINED = "isPredef";
    public static final String NEW_SITE = "new site";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_site);
        // Must exist before initializeTransferer, because the transferer is created with this
        // handler as its event target.
        listener = new Listener();
        
        staticDao = SiteStaticDAO.getInstance(this);
        dynamicDao = SiteDynamicDAO.getInstance(this);
        dUtility = DialogUtility.getInstance();
        
        // initControls must run before addListeners, since the listeners are attached to the views
        // it looks up.
        initializeTransferer();
        initControls();
        addListeners();
    }
    
    @Override
    protected void onStop() 
    {
        if(btStateReceiver != null) 
        {
            unregisterReceiver(btStateReceiver);
            btStateReceiver = null;
        }
        
        if(transferer != null) 
        {
            // Stops the transfer but keeps the object, so initializeTransferer reuses it and
            // startTransferer decides from its state whether to start again.
            transferer.stop();              
        }
        super.onStop();
    }
    
    /**
     * Restores the device name if a send renamed it.
     */
    @Override
    protected void onDestroy() 
    {
        renameDevice(false);
        super.onDestroy();
    }
    
    @Override
    protected void onResume() 
    {
        // Pairs with the unregistration in onStop, so Bluetooth state changes are only watched
        // while the screen is visible.
        regStateChangeReceiver();
        
        // Clears focus left on a child field and hides the keyboard when the screen returns.
        View focusedView = layoutNewSite.getFocusedChild();
        if (null != focusedView) {
            removeFocus(focusedView);
        }
        
        super.onResume();
    }
    
    /**
     * Starts only when the transferer state is STATE_NONE and isStarted() is false; otherwise this does
     * nothing.
     */
    private void startTransferer()
    {
        //start transferer
        if((transferer != null) 
                && (transferer.getState() == BluetoothConst.STATE_NONE))
        {
            if(!transferer.isStarted())
            {
                transferer.start();
            }
        }
    }

    /**
     * Initialization BT connection.
     */
    private void initializeTransferer()
    {
        // Created only once; MODE_TRANSMIT is set only at creation.
        if(transferer == null)
        { 
            transferer = new DataTransferer(listener);   
            transferer.setMode(BluetoothConst.MODE_TRANSMIT);
        }
    }
    
    private void initControls()
    {
        btnDone = (Button)findViewById(R.id.btnNewSiteDone);
        
        btnSyncSite = (Button)findViewById(R.id.btnNewSiteSync);
        btnSend = (Button)findViewById(R.id.btnNewSiteSend);
        btnDel = (Button)findViewById(R.id.btnNewSiteDel);
        
        etrName = (EditText)findViewById(R.id.etrNewSiteName);
        etrPasw = (EditText)findViewById(R.id.etrNewSitePsw);
        etrKey = (EditText)findViewById(R.id.etrNewSiteKey);
        etrOutside = (EditText)findViewById(R.id.etrNewSiteOutside);
        etrInside = (EditText)findViewById(R.id.etrNewSiteInside);
        
        scrvSiteNew = (ScrollView)findViewById(R.id.scrvNewSite);
        rowAbout = (RelativeLayout)findViewById(R.id.rowNewSiteAbout);
        layoutNewSite = (RelativeLayout)findViewById(R.id.layoutNewSite);
        Utility.invokeMethod("com.selririx.cxn.DeveloperDataNoCommit",
            "initDataForNewSiteActivityScreen", this);
    }
    
    private void addListeners()
    {
        btnDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unlike the sync button, Done saves the fields without the empty-field check.
                Site newSite = createNewSite();
                String pathSiteDir = dynamicDao.getSiteDirPath(newSite.getSiteCode());
                
                // Only the first site ever added becomes active. For example, with zero stored
                // names the new code is made active; otherwise the active site is left unchanged.
                if(staticDao.getSitesNames().size() == 0)
                {
                    staticDao.setActiveSiteName(newSite.getSiteCode());
                }
                    
                // Registers the code and directory first, then prepares the site's files, then
                // stores the site's data.
                staticDao.addSite(newSite.getSiteCode(), pathSiteDir);
                FileManager manager = new FileManager(NewSiteActivity.this, newSite);
                manager.setNewSite();
                dynamicDao.saveSite(newSite);
                finish();
            }
        });
        
        scrvSiteNew.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                removeFocus(scrvSiteNew);
                // Returning false leaves the touch unconsumed, so the ScrollView still scrolls.
                return false;
            }
        });
        
        btnSyncSite.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                if(isFieldsEmpty() == false)
                {
                    Site newSite = createNewSite();

                    Log.d("NewSite", "Bug fix: created site " + newSite.getSiteCode());
                    
                    // This path always makes the new site active, even when other sites exist.
                    staticDao.setActiveSiteName(newSite.getSiteCode());
                    
                    Log.d("NewSite", "Bug fix: work with " + 
                            staticDao.getActiveSiteDirPath());
                    
                    String pathSiteDir = dynamicDao.getSiteDirPath(newSite.getSiteCode());
                    staticDao.addSite(newSite.getSiteCode(), pathSiteDir);
                    
                    FileManager manager = new FileManager(NewSiteActivity.this, newSite);
                    manager.setNewSite();
                    dynamicDao.saveSite(newSite);

                    Intent intent = new Intent(NewSiteActivity.this,
                        PINScreenActivity.class);
                    // The PIN screen receives the predefined flag and this screen's tag. Finishing
                    // removes this screen, so going back from the PIN screen skips it.
                    intent.putExtra(IS_PREDEFINED, true);
                    intent.putExtra("prev screen", NEW_SITE);
                    NewSiteActivity.this.startActivity(intent); 
                    NewSiteActivity.this.finish();
                }
                else
                {
                    // Shown when isFieldsEmpty finds a required field blank; nothing is saved.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            NewSiteActivity.this).setMessage(
                                    getString(R.string.alertviewEmptyFieldMessage))
                                    .setPositiveButton(getString(R.string.btnOk),
                                            new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog,
                                                        int id)
                                                {
                                                    dialog.cancel();
                                                }

                                            });  
                    AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.alertviewSiteIsNotConfiguredTitle));
                    alert.show();
                }
            }
        });
        
        btnSend.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                // If Bluetooth is off, this only launches the system request and the block below
                // is skipped; the state receiver then does the start when Bluetooth comes on.
                requestDiscoverableMode();
                if((bluetoothAdapter != null) && bluetoothAdapter.isEnabled())
                {
                    // Reuses an existing transferer. The device is renamed and given its data
                    // before start, so peers see the prefixed name during the transfer.
                    initializeTransferer();  
                    renameDevice(true);                    
                    transferer.setData(getSiteData());
                        
                    if(bluetoothAdapter.isEnabled())
                    {
                        startTransferer();
                    }
                }
            }
        });
        
        btnDel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            { 
                finish();
            }
        });

        rowAbout.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View arg0)
            {
                Intent intent = new Intent(NewSiteActivity.this, AboutSiteActivity.class);
                startActivity(intent);
            } 
        });
    }
    
    private DialogInterface.OnClickListener getWaitDialogListener() 
    {
        DialogInterface.OnClickListener waitListener = new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                // Cancelling the wait dialog stops the transfer and restores the device name, just
                // as a finished send does in Listener.
                if(transferer != null)
                {
                    transferer.stop();                  
                }
            
                renameDevice(false);
                dialog.dismiss();   //close Waiting dialog
            }
        };
        return waitListener;
    }
    
    private void regStateChangeReceiver() 
    {
        // already registered since the last onStop
        if(btStateReceiver != null)
        {
            return;
        }
        IntentFilter actionChangeFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);  //listens only about BT ON and OFF
        btStateReceiver = getBTStateChangeReceiver();
        registerReceiver(btStateReceiver, actionChangeFilter);
    }
    
    /**
     * Special receiver to listen BT Enabled/Disabled state.
     * @return BroadcastReceiver
     */
    private BroadcastReceiver getBTStateChangeReceiver()
    {
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Bundle state = intent.getExtras();
                int aState = state.getInt(BluetoothAdapter.EXTRA_STATE);

                // Only the switch to STATE_ON is acted on; other states, including turning off,
                // are ignored here. Because the receiver is live whenever the screen is resumed,
                // turning Bluetooth on here starts beaming even if Send was never pressed.
                if(BluetoothAdapter.STATE_ON == state.getInt(
                        BluetoothAdapter.EXTRA_STATE))
                {
                    // Refreshes the adapter field, which may still be null if Send was never
                    // pressed.
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    renameDevice(true);
                    
                    initializeTransferer();
                    transferer.setData(getSiteData());
                    if(bluetoothAdapter.isEnabled())
                    {
                        startTransferer();   
                    } 
                }
            }
        };
        return receiver;
    }
    
    private Site createNewSite() {
        Site site = new Site();

        // The code comes from a fixed string resource, not from user input, and the directory path
        // is derived from it.
        site.setSiteCode(getString(R.string.codeNewSite));
        site.setSiteDirPath(
                SiteDynamicDAO.getInstance(this)
                    .getSiteDirPath(site.getSiteCode()));
        site.setUserName(etrName.getText().toString());
        site.setPassword(etrPasw.getText().toString());
        site.setPublicKey(etrKey.getText().toString());
        site.setOutsideUrl(etrOutside.getText().toString());
        site.setInsideUrl(etrInside.getText().toString());
        
        return site;
    }
    
    private boolean isFieldsEmpty()
    {
        // Empty when the name, key or password is blank, or when both URLs are blank; one URL is
        // enough. Example: name "a", key "k", password "p", outside "" and inside filled gives
        // false.
        return ((etrName.length()<1) 
                || (etrKey.length()<1) 
                || (etrPasw.length()<1) 
                || (etrOutside.length()<1 
                    && etrInside.length()<1));
    }
    
    private Object getSiteData() 
    {
        // The beamed map holds the newTitle string as site_code plus the key and both URLs; the
        // user name and password are not included.
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("site_code", getString(R.string.newTitle));
        settings.put("public_key", etrKey.getText().toString());
        settings.put("URL_public", etrOutside.getText().toString());
        settings.put("URL_private", etrInside.getText().toString());
        
        return settings;
    }
    
    private void requestDiscoverableMode()
    {
            // The adapter is re-read on every call. A null adapter only shows the not-supported
            // alert.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(bluetoothAdapter == null)
            {
                dUtility.getAlertBTNotSupported(this).show();
            }
            else if(!bluetoothAdapter.isEnabled() || !bluetoothAdapter.isDiscovering())
            { 
                // BT OFF or Discovery mode not active              
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverableIntent.putExtra(
                        BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, BluetoothConst.DISCOVERABLE_TIME);
                // The system's answer arrives in onActivityResult under this request code.
                startActivityForResult(discoverableIntent, BluetoothConst.REQUESTED_ENABLE_DISCOVERABLE);
            }
    }
    
    private void renameDevice(boolean rename) 
    {
        if(bluetoothAdapter != null) 
        {

            if(rename) 
            {
                // The name is saved only when no rename is pending, so a second rename keeps the
                // original name rather than the prefixed one; restoring clears it again.
                if(oldDeviceName == null)
                {
                    oldDeviceName = bluetoothAdapter.getName();
                }
                
                String newTitle = getString(R.string.newTitle);
                // Example: an original name "Phone" becomes "CXN", then the newTitle string, then
                // ":Phone"; with no adapter, neither renaming nor restoring happens.
                bluetoothAdapter.setName("CXN" + newTitle + ":" + oldDeviceName);
            }
            else if(oldDeviceName != null)
            {
                bluetoothAdapter.setName(oldDeviceName);
                oldDeviceName = null;
            }
        }
    }
    
    private void showBeamingError()
    {
        // The dialog is kept in a field but is not dismissed anywhere in this class.
        errorDialog = dUtility.getAlertBeamingError(this);
        errorDialog.show();
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {

        switch (requestCode) 
        {
            // request for Enable BT or for Discoverable mode
            case BluetoothConst.REQUESTED_ENABLE_DISCOVERABLE:
            {
                // For a discoverable request, resultCode is the granted duration in seconds, so
                // DISCOVERABLE_TIME matches the duration asked for. A refusal returns
                // RESULT_CANCELED and shows no dialog.
                if(resultCode == BluetoothConst.DISCOVERABLE_TIME) 
                {
                    sendDialog = dUtility.getAlertSendSettings(this,  getWaitDialogListener());
                    sendDialog.show();
                }
                break;
            }

        }
    }
    
    private void removeFocus(View view)
    {
        // Saves the scroll offsets because moving focus to the layout can scroll the view; they
        // are restored after the keyboard is hidden.
        int xPosition = scrvSiteNew.getScrollX();
        int yPosition = scrvSiteNew.getScrollY();
        
        layoutNewSite.requestFocus();
        layoutNewSite.requestFocusFromTouch();

        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for the window that holds the given view.
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        
        scrvSiteNew.scrollTo(xPosition, yPosition);
    }
    
    /**
     * Created in onCreate, so its messages run on the main thread. MESSAGE_SEND means the data
     * went out, so it stops the transferer, restores the name and closes the wait dialog.
     * CONNECTION_ERROR only shows an error and leaves the transfer and name as they are. Other
     * message codes are ignored.
     */
    class Listener extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case BluetoothConst.MESSAGE_SEND:
                {
                    if(transferer != null)
                    {
                        transferer.stop();                  
                    }
                    
                    renameDevice(false);
                    
                    if(sendDialog != null)
                    {
                        sendDialog.dismiss();
                    }
                    
                    break;
                }
                case BluetoothConst.CONNECTION_ERROR:
                {
                    showBeamingError();
                    
                    break;
                }
            }
        }
    }
}
