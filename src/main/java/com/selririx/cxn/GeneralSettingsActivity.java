/*
 * Lets the user view and edit the active site's sync settings, and beam that site's data to
 * another device over Bluetooth. onCreate loads the site through the static and dynamic DAOs and
 * fills the fields. Edited values are written to the "site_sync_config" and "site_environment"
 * tables when a field's focus changes, or all at once when Done or Sync is pressed. Sending
 * requests discoverable mode, prefixes the adapter name with the site code and hands the site data
 * to a DataTransferer in transmit mode; the Listener handler and a state receiver finish or retry
 * the send. While resumed, the activity is registered with SyncModule and forwards sync events to
 * a Messenger.
 */
package com.selririx.cxn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selririx.cxn.app.db.SiteDynamicDAO;
import com.selririx.cxn.app.db.SiteStaticDAO;
import com.selririx.cxn.app.listeners.SyncListner;
import com.selririx.cxn.app.pojo.Site;
import com.selririx.cxn.app.utility.DialogUtility;
import com.selririx.cxn.app.utility.PreferencesUtility;
import com.selririx.cxn.beaming.BluetoothConst;
import com.selririx.cxn.beaming.DataTransferer;
import com.selririx.cxn.sync.FileManager;
import com.selririx.cxn.sync.SyncModule;
import com.selririx.mvf.db.DBManager;
import com.selririx.mvf.db.IDataBase;

import java.util.List;

/**
 * This activity shows all predefined site settings and allows to edit them
 */
public class GeneralSettingsActivity extends Activity implements SyncListner {

	/**
	 * Flag is used to define mode of SettingsActivity: predefined site
	 */
	private final static String IS_PREDEFINED = "isPredef";
	
	/**
	 * Key used to pass intent to PreferredDataFormatActivity with selected site name
	 */
	public static final String SELECTED_SITE = "selected site";

	/**
	 * Key used to pass intent to PreferredDataFormatActivity with selected format
	 */
	public static final String SELECTED_FORMAT = "selected format";

	/* UI elements */
	private TextView txvTitle;
	private Button btnDone;               
	private Button btnDelSite;
	private Button btnSyncSite;
	private Button btnSend;
	private ToggleButton tglbtnInfo;
	private EditText etrUserName;
	private EditText etrPsw;
	private EditText etrKey;
	private EditText etrOutUrl;
	private EditText etrInUrl;
	private ScrollView scrvSiteInf;
	private LinearLayout rowTimeout;
	private Button btnPlusTimeout;
	private Button btnMinusTimeout;
	private TextView txvTimeout;
	private RelativeLayout layoutGeneralStngs;
	private RelativeLayout rowAbout;
	private RelativeLayout rowPinEditor;
	private RelativeLayout rowDataFormat;
	private RelativeLayout rowSiteInfBtn;
	private TextView format;
	private AlertDialog errorDialog;
	/**
	 * Shown after the user accepts the discoverable request; the Listener dismisses it when the
	 * transferer reports MESSAGE_SEND.
	 */
	private AlertDialog sendDialog;
	/**
	 * Created anew for each purge started by a user name change and dismissed by the handler once
	 * the purge thread posts back.
	 */
	private ProgressDialog progressDlg;
	
	/**
	 * Dialog Utility
	 */
	private DialogUtility dUtility;
	
	/**
	 * Selected site
	 */
	private Site selectedSite;
	
	/**
	 * Site DAOs
	 */
	private SiteStaticDAO staticDAO = SiteStaticDAO.getInstance(CxnApplication.getContext());
	/**
	 * Both DAOs are fetched with the application context as fields are initialised, so they can be
	 * used before onCreate runs.
	 */
	private SiteDynamicDAO dynamicDAO = SiteDynamicDAO.getInstance(CxnApplication.getContext());

	/**
	 * The timeout starts at the stored period and changes in steps of STEP_TIMEOUT. Each change is
	 * written straight to the DAO.
	 */
	private int timeout = 0;
	/**
	 * Serves both as the placeholder shown before the stored period loads and as the floor for the
	 * minus button. The minus button only steps down from 60 or more, so it can reach 30 but never
	 * go below it.
	 */
	private final int MIN_TIMEOUT = 30;
	private final int STEP_TIMEOUT = 30;
	/**
	 * Static, so a name saved by a rename outlives this activity instance and is still restored by
	 * a later renameDevice(false) call.
	 */
	private static String oldDeviceName = null;
	private DBManager dbManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		dbManager = DBManager.getInstance();
		setContentView(R.layout.general_stng);
		
		// Must run before initControls and writeContentControl, because both read selectedSite.
		initSite();
		
		// Created before initializeTransferer, since the DataTransferer is built around this
		// handler.
		listener = new Listener();
		
		dUtility = DialogUtility.getInstance();
		
		// Only creates the transferer in transmit mode; it is started later, by Send or by the
		// Bluetooth-on receiver.
		initializeTransferer();
		initControls();
		writeContentControl();
		addListeners();
		
		messenger = new Messenger(this, null, errorDialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SyncModule.addListenerStaticaly(this);
		
		// Moving focus off an edit field fires its focus listener, so any value left in a focused
		// field is written to the database here, and the keyboard is hidden.
		View focusedView = layoutGeneralStngs.getFocusedChild();
		if (focusedView != null) {
			removeFocus(focusedView); 
		}
		// The receiver is registered on a resume unless it still is since the last onStop.
		regStateChangeReceiver(); 
		// Visibility and value of the sync period row are refreshed from the DAO on every resume.
		showSyncTimeoutRow();
		
		// For the "NEW" site the data format row is hidden, so the label is filled only for other
		// sites. When no format is selected, it falls back to the first available one.
		if(!"NEW".equals(selectedSite.getSiteCode())){
			String selectedFormat = dynamicDAO.getSelectedFormat();
			if (selectedFormat == null){
				format.setText(dynamicDAO.getFirstAvailableFormat());
			}else {
				format.setText(selectedFormat);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		SyncModule.addListenerStaticaly(null);
	}

	/**
	 *  Stops the transferer
	 */
	@Override
	protected void onStop() {
		// Clearing the field lets regStateChangeReceiver register a fresh receiver on the next
		// resume.
		if(this.btStateReceiver != null) {
			unregisterReceiver(this.btStateReceiver);
			this.btStateReceiver = null;
		}
		if ( transferer != null ){
			// Stopped but kept, so initializeTransferer reuses the same instance on the next Send.
			transferer.stop();
		}
		super.onStop();
	}

	/**
	 *  Restores the device name if a send renamed it
	 */
	@Override
	protected void onDestroy() {
		// Does nothing unless a send or Bluetooth-on event renamed the adapter and the name has
		// not yet been restored.
		renameDevice(false);
		super.onDestroy();
	}
	
	private void initializeTransferer() {
		// Keeps one transferer per activity instance, although this is called from onCreate, Send
		// and the Bluetooth-on receiver.
		if( transferer == null ) {
			this.transferer = new DataTransferer(listener);
			transferer.setMode(BluetoothConst.MODE_TRANSMIT);
		}
	}
	/**
	 * Starts the transferer
	 */
	private void startTransferer(){
		// Starts only an idle transferer that is not already started, so a second Send tap, or a
		// Bluetooth-on broadcast after Send, does not start it twice.
		if ( transferer != null && transferer.getState() == BluetoothConst.STATE_NONE 
				&& !transferer.isStarted() ){
			transferer.start();
		}
	}

	/**
	 * Initializes all screen elements
	 */
	private void initControls(){
		txvTitle = (TextView)findViewById(R.id.lblSiteInfMainTitle);
		btnDone = (Button)findViewById(R.id.btnSiteInfDone);
		btnDelSite = (Button)findViewById(R.id.btnSiteInfDel);
		btnSyncSite = (Button)findViewById(R.id.btnSiteInfSync);
		btnSend = (Button)findViewById(R.id.btnSiteInfSend);
		tglbtnInfo = (ToggleButton)findViewById(R.id.tglbtnSiteInf);
		scrvSiteInf = (ScrollView)findViewById(R.id.scrvSiteInf);
		etrUserName = (EditText)findViewById(R.id.etrSiteInfUName);
		etrPsw = (EditText)findViewById(R.id.etrSiteInfPasw);
		etrKey = (EditText)findViewById(R.id.etrSiteInfKey);
		etrOutUrl= (EditText)findViewById(R.id.etrSiteInfOutside);
		etrInUrl = (EditText)findViewById(R.id.etrSiteInfInside);
		rowTimeout = (LinearLayout)findViewById(R.id.rowSiteInfSyncStngs);
		// Hidden until showSyncTimeoutRow decides in onResume.
		rowTimeout.setVisibility(View.GONE);
		btnPlusTimeout = (Button)findViewById(R.id.btnSiteInfPlusTimeout);
		btnMinusTimeout = (Button)findViewById(R.id.btnSiteInfMinusTimeout);
		txvTimeout = (TextView)findViewById(R.id.lblSiteInfTimeout);
		txvTimeout.setText(Integer.toString(MIN_TIMEOUT));
		layoutGeneralStngs=(RelativeLayout)findViewById(R.id.layoutGeneralStngs);
		rowAbout = (RelativeLayout)findViewById(R.id.rowSiteInfAbout);
		rowPinEditor = (RelativeLayout)findViewById(R.id.rowSiteInfUChngPin);
		
		rowDataFormat = (RelativeLayout)findViewById(R.id.rowDataFormat);
		rowSiteInfBtn = (RelativeLayout)findViewById(R.id.rowSiteInfBtn);

		format = (TextView)findViewById(R.id.format);
		
		// For the "NEW" site, the PIN editor and data format rows are hidden and the button row
		// takes the bottom_item background. Otherwise the data format row takes it and the button
		// row gets the plain listitem background.
		if("NEW".equals(selectedSite.getSiteCode())){
			rowPinEditor.setVisibility(View.GONE);
			rowDataFormat.setVisibility(View.GONE);
			rowSiteInfBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_item)) ;
		}else {
			rowDataFormat.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_item));
			rowSiteInfBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.listitem)) ;
		}
	}
	/**
	 * Defines when "Sync period" row should be visible and when not.
	 */
	private void showSyncTimeoutRow(){
		// A stored period of -1 hides the row and leaves timeout at its previous value.
		if(dynamicDAO.getSiteSyncTimeout() == -1){
			rowTimeout.setVisibility(View.GONE);
		} else {
			rowTimeout.setVisibility(View.VISIBLE);
			timeout = dynamicDAO.getSiteSyncTimeout();
			txvTimeout.setText(Integer.toString(timeout));
		}
	}
	/**
	 * puts site info to the screen
	 */
	private void writeContentControl(){
		txvTitle.setText(selectedSite.getSiteCode());
		etrUserName.setText(selectedSite.getUserName());
		etrPsw.setText(selectedSite.getPassword());
		etrKey.setText(selectedSite.getPublicKey());
		etrInUrl.setText(selectedSite.getInsideUrl());
		etrOutUrl.setText(selectedSite.getOutsideUrl());
		if (selectedSite.isEnableInfoButton()){
			tglbtnInfo.setChecked(true);
		} else {
			tglbtnInfo.setChecked(false);
		}
	}
	
	/**
	 * Remarks listners to all buttons and other elements
	 */
	private void addListeners(){
		
		rowDataFormat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the site code and the current format id. On return, onResume refreshes
				// the format label.
				Intent intent = new Intent(GeneralSettingsActivity.this,PrefferedDataFormatActivity.class);
				intent.putExtra(SELECTED_SITE, selectedSite.getSiteCode());
				intent.putExtra(SELECTED_FORMAT, dynamicDAO.getSelectedFormatId());
				startActivity(intent);
			}
		});
		
		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Writes all five fields in one update, even those the focus listeners already
				// saved, and then closes the screen.
				saveAllFields();
				finish();
			}
		});
		
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Also refreshes bluetoothAdapter. If Bluetooth is off, nothing more happens here;
				// the state receiver repeats the rename, set-data and start steps once STATE_ON
				// arrives.
				requestDiscoverableMode();
				if( bluetoothAdapter != null && bluetoothAdapter.isEnabled() ) {
					initializeTransferer();
					renameDevice(true);
					transferer.setData(getSiteData());
					if ( bluetoothAdapter.isEnabled() ) {
						startTransferer();
					}
				}
			}
		});
		
		btnDelSite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletion needs confirmation: OK deletes the site and closes the screen, and
				// Cancel only dismisses the dialog.
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GeneralSettingsActivity.this);
				alertBuilder.setTitle(getString(R.string.alertviewSiteDeleteTitle));
				alertBuilder.setMessage(getString(R.string.alertviewSiteDeleteMessage));
				
				DialogInterface.OnClickListener listenerPosBtn = new DialogInterface.OnClickListener() {
		   		  	public void onClick(DialogInterface dialog, int which) {
		   		  	deleteSelectedSite();
		   		    finish();
				  }};
				  
				DialogInterface.OnClickListener listenerNegBtn = new DialogInterface.OnClickListener() {
		   		  	public void onClick(DialogInterface dialog, int which) {
		   		  	dialog.cancel();
				  }};
				  
				  alertBuilder.setPositiveButton(getString(R.string.btnOk), listenerPosBtn);
				  alertBuilder.setNegativeButton(getString(R.string.cancel), listenerNegBtn);
				  AlertDialog alert = alertBuilder.create();

				  alert.show();
			}
		});
		
		btnSyncSite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saves the fields and makes this site active before opening the PIN screen with
				// the predefined flag. Finishing means Back does not return to this screen.
				saveAllFields();
				staticDAO.setActiveSiteName(selectedSite.getSiteCode());
				Intent pinScreen = new Intent(GeneralSettingsActivity.this, PINScreenActivity.class);
				pinScreen.putExtra(IS_PREDEFINED, true);
				startActivity(pinScreen);
				finish();	
			}
		});
		
		rowPinEditor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GeneralSettingsActivity.this,PinEditorActivity.class);
				startActivity(intent);
			}
		});
		
		rowAbout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GeneralSettingsActivity.this,AboutSiteActivity.class);
				intent.putExtra(SELECTED_SITE, selectedSite);
				startActivity(intent);
			}
		});
		
		tglbtnInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Writes 1 or 0 into the third site_environment column. No selection argument is
				// passed to update.
				ContentValues val = new ContentValues();
				if(tglbtnInfo.isChecked()){
					val.put(SiteDynamicDAO.FIELDS_LIST_SITE_ENVIRONMENT[2], 1);
				}
				else{
					val.put(SiteDynamicDAO.FIELDS_LIST_SITE_ENVIRONMENT[2], 0);
				}
				IDataBase db = dbManager.getDataBase();
				db.open();
				db.update("site_environment", val, null);
				db.close();
			}
		});
		
		// save Password field
		etrPsw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on both gaining and losing focus, because hasFocus is ignored. The same
				// holds for the key and URL listeners below.
				ContentValues val = new ContentValues();
				val.put(SiteDynamicDAO.FIELDS_LIST_STNG[1], etrPsw.getText().toString());
				IDataBase db = dbManager.getDataBase();
				db.open();
				db.update("site_sync_config", val, null);
				db.close();
			}
		});
		// save Key field
		etrKey.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				ContentValues val = new ContentValues();
				val.put(SiteDynamicDAO.FIELDS_LIST_STNG[2], etrKey.getText().toString());
				IDataBase db = dbManager.getDataBase();
				db.open();
				db.update("site_sync_config", val, null);
				db.close();
			}
		});
		
		// save OutsideUrl field
		etrOutUrl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				ContentValues val = new ContentValues();
				val.put(SiteDynamicDAO.FIELDS_LIST_STNG[3], etrOutUrl.getText().toString());
				IDataBase db = dbManager.getDataBase();
				db.open();
				db.update("site_sync_config", val, null);
				db.close();
			}
		});
		
		// save field InsideUrl
		etrInUrl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				ContentValues val = new ContentValues();
				val.put(SiteDynamicDAO.FIELDS_LIST_STNG[4], etrInUrl.getText().toString());
				IDataBase db = dbManager.getDataBase();
				db.open();
				db.update("site_sync_config", val, null);
				db.close();
			}
		});
		
		etrUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// userNameBefore starts as "". For a site that has not been received, a change
				// from "" or no change only remembers the name. For example, the first pass with
				// "bob" just stores "bob", and a later change to "ann" takes the else branch. For
				// a received site, every focus change saves the name.
				String userNameAfter = etrUserName.getText().toString();
				
				PreferencesUtility prefUtility = PreferencesUtility.getInstance();
					
				prefUtility.setContext(GeneralSettingsActivity.this);
					
				prefUtility.isSiteReceived(selectedSite);
					
				if (!prefUtility.isSiteReceived(selectedSite)
									&& (userNameBefore.equals("") || userNameBefore.equals(userNameAfter))) {
					userNameBefore = userNameAfter;	
				} else {
					userNameBefore = userNameAfter;	
					ContentValues val = new ContentValues();
					val.put(SiteDynamicDAO.FIELDS_LIST_STNG[0], etrUserName.getText().toString());
					IDataBase db = dbManager.getDataBase();
					db.open();
					db.update("site_sync_config", val, null);
					db.close(); 
					
					String siteName = selectedSite.getSiteCode();

					// A purge happens at most once per site object, and never for the "NEW" site.
					if (!"NEW".equals(siteName) && !selectedSite.isSitePurged()){ 
									
					// Set before the thread starts, so another focus change while the purge runs
					// does not start a second one.
					selectedSite.setSitePurged(true); // mark site as purged
									
					progressDlg = new ProgressDialog(GeneralSettingsActivity.this);
					progressDlg.setMessage(getString(R.string.waitMessage));
					progressDlg.setCancelable(false);
					Runnable runnable = new Runnable()
					{
						public void run()
						{					
							dynamicDAO.purgeDB();
							// The handler was created on the main thread, so this message brings
							// control back to the UI thread to dismiss the dialog.
							handler.sendEmptyMessage(0);
						}		       
					};		 
					Thread thread = new Thread(runnable);					
					thread.start();					
					progressDlg.show();
					}
				}
			}
		});
		
		btnPlusTimeout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Guards against int overflow: any value below Integer.MAX_VALUE - 30 can take one
				// more step of 30. For example, 30 becomes 60 and is saved at once.
				if(timeout < Integer.MAX_VALUE-MIN_TIMEOUT ) {
					timeout += STEP_TIMEOUT;
					txvTimeout.setText(Integer.toString(timeout));
					dynamicDAO.setSiteSyncTimeout(timeout);
				}
			}
		});
		
		btnMinusTimeout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Steps down only from 60 or more, e.g. 90 to 60 to 30, after which further taps
				// do nothing.
				if (timeout >= 2 * MIN_TIMEOUT ) {
					timeout -= STEP_TIMEOUT;
					txvTimeout.setText(Integer.toString(timeout));
					dynamicDAO.setSiteSyncTimeout(timeout);
				}
			}
		});
		
		// A touch on the scroll view clears focus, which hides the keyboard and lets the focused
		// field's listener save it. Returning false leaves the touch to the scroll view.
		scrvSiteInf.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				removeFocus(scrvSiteInf);
				return false;
			}
		});
	}
	
	/*
	 * Listens to the progressDialog message
	 * */
	
	private Handler handler = new Handler()
	{
		// Runs on the main thread after the purge thread finishes: closes the progress dialog and
		// shows the purge notice.
		public void handleMessage(Message msg)
		{
			progressDlg.dismiss();
			
			 DialogInterface.OnClickListener listenerPosBtn = new DialogInterface.OnClickListener() {
   		  	public void onClick(DialogInterface dialog, int which) {
   		    	 
			  }};
				
				DialogUtility.getInstance().getSitePurgedAlert(GeneralSettingsActivity.this, listenerPosBtn).show();
		}
	};
	
	/**
	 * @see DataTransferer
	 */
	private DataTransferer transferer;

	/**
	 * listener for DataTransferer
	 */
	private Listener listener;

	/**
	 * Handler for DataTransferer messages, created on the main thread in onCreate. MESSAGE_SEND
	 * ends a send by stopping the transferer, restoring the device name and closing the wait
	 * dialog. CONNECTION_ERROR shows the beaming error dialog. Any other message is ignored.
	 */
	class Listener extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case BluetoothConst.MESSAGE_SEND:
				if(transferer != null) {
					transferer.stop();
				}
				renameDevice(false);
				if(sendDialog != null) {
					sendDialog.dismiss();
				}
				break;
			
			case BluetoothConst.CONNECTION_ERROR:
				showBeamingError();
				break;
			}
		}
	}

	/**
	 * Initializes selectedSite variable
	 */
	private void initSite(){
		final String selectedSiteName;
		// The site shown on this screen is always whichever site the static DAO reports as active.
		selectedSiteName = staticDAO.getActiveSiteName();
		selectedSite = dynamicDAO.getSite(selectedSiteName);
		
		// select site base dir path
		dynamicDAO.getSiteDirPath(selectedSite.getSiteCode());	
		
		Log.d("GeneralSettings", "Bug fix: dynamic base info ");
		Log.d("GeneralSettings", "Bug fix: selected site info  " + selectedSite.getSiteCode() + " " + selectedSite.getSiteDirPath());
	}
	/**
	 * Deletes the selected site from database, picks a new active site if needed
	 * and removes site dir
	 * @see SiteStaticDAO
	 */
	private void deleteSelectedSite(){
		final String nameSelectedSite;
		final String nameActiveSite;		
		
		nameSelectedSite = selectedSite.getSiteCode();
		// indexOf gives -1 if the active name is not in the list, which matches neither the
		// last-index branch nor the guarded cases for a single site.
		nameActiveSite = staticDAO.getActiveSiteName();
		Log.d("GeneraSettings", "Bug fix: selected site name - " + nameSelectedSite);
		Log.d("GeneraSettings", "Bug fix: active site name - " + nameActiveSite);
		List <String> listNamesSites;
		listNamesSites = staticDAO.getSitesNames();
		Log.d("GeneraSettings", "Bug fix: site list - " + listNamesSites.toString());
		int countSites = listNamesSites.size();		
		int idxActiveSite = listNamesSites.indexOf(nameActiveSite);
		
		// Worked example: with sites [A, B, C], deleting active C (index 2, the last) makes B
		// active, and deleting active A makes C active. Deleting the only site clears both names
		// to "". If the selected site is not the active one, the active site stays.
		if (nameSelectedSite.compareTo(nameActiveSite) == 0 && countSites == 1){
			// delete last predefined site
			staticDAO.setActiveSiteName("");
			staticDAO.setSelectedSiteName("");
			Log.d("GeneraSettings", "Bug fix: deleted all sites - ");
		} else if(nameSelectedSite.compareTo(nameActiveSite) == 0 && countSites > 1 && idxActiveSite == countSites-1) {
			// delete predefined site but active site is last						
			String nameNewActiveSite = listNamesSites.get(countSites-2);
			Log.d("GeneraSettings", "Bug fix: new active site " + nameNewActiveSite);
			staticDAO.setActiveSiteName(nameNewActiveSite);
		} else if(nameSelectedSite.compareTo(nameActiveSite) == 0 && countSites > 1 && idxActiveSite != countSites-1) {
			// delete predefined site but active site is not last
			staticDAO.setActiveSiteName(listNamesSites.get(countSites-1));
			Log.d("GeneraSettings", "Bug fix: new active site " + listNamesSites.get(countSites-1));
		}
		
		// The site record and its directory are removed in every case, after the new active site
		// is chosen.
		staticDAO.deleteSite(selectedSite.getSiteCode());
		FileManager manager = new FileManager(GeneralSettingsActivity.this, selectedSite);
		manager.deleteSiteDir(selectedSite);
		
	}
	
	/**
	 * Removes focus from the edit control
	 * hides keyboard
	 * @param view - view of focused element
	 */
	private void removeFocus(View view){
		// The scroll position is saved and restored because moving focus to the container can
		// scroll the view.
		int xPosition = scrvSiteInf.getScrollX();
		int yPosition = scrvSiteInf.getScrollY();
		// Focus goes to the root layout, so the edit field that held it fires its focus listener
		// and saves.
		layoutGeneralStngs.requestFocus();
		layoutGeneralStngs.requestFocusFromTouch();
		InputMethodManager imm =  (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		scrvSiteInf.scrollTo(xPosition, yPosition);
		
	}
	
	BroadcastReceiver actionDiscoveryFinished;
	BroadcastReceiver actionFound;
	
	/** BT state changes receiver  */
	private BroadcastReceiver btStateReceiver;
	
	/**
	 * Registers broadcatReceiver to catch BT state changes events  
	 */
	private void regStateChangeReceiver(){  
		// Returns early when a receiver is still registered, avoiding a second registration.
		if( this.btStateReceiver != null ) {
			return;
		}
		IntentFilter actionChangeFilter = new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED );
		this.btStateReceiver = getBTStateChangeReceiver();
		registerReceiver( this.btStateReceiver, actionChangeFilter );
	}; 
	
	/**
	 * Returns broadcast receiver that catches BT state changes events and starts transferer when BT is turned on
	 */
	private BroadcastReceiver getBTStateChangeReceiver(){
		BroadcastReceiver receiver = new BroadcastReceiver(){
			@Override
			public void onReceive( Context context, Intent intent ) {
				Bundle b = intent.getExtras();
				b.getInt( BluetoothAdapter.EXTRA_STATE );
				// Acts only on STATE_ON. It repeats the Send steps, so a send requested while
				// Bluetooth was off completes once the adapter is on.
				if( BluetoothAdapter.STATE_ON == b.getInt(BluetoothAdapter.EXTRA_STATE)){
					bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					renameDevice(true);
					initializeTransferer();
					transferer.setData(getSiteData());
					if ( bluetoothAdapter.isEnabled() ) {
						startTransferer();
					}
				}
			}
		};
		return receiver;
	}
	
	/**
	 * Collects site data for beaming
	 * @return site data for beaming
	 */
	private Object getSiteData() {
		
		// The object handed to DataTransferer.setData for this site's code.
		return dynamicDAO.getSiteData(selectedSite.getSiteCode());
 	}

	private BluetoothAdapter bluetoothAdapter; // Bluetooth adapter 
	
	/**
	 * Requests a change to the discoverable mode for first activation bt on device
	 */
	private void requestDiscoverableMode() {
		// Fetched again on every Send. A null adapter means the device has no Bluetooth, and an
		// alert is shown instead.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			dUtility.getAlertBTNotSupported(this).show();
		} else { 
			// Asks unless the adapter is both enabled and discovering. When no request is made,
			// onActivityResult never shows the send dialog.
			if (!bluetoothAdapter.isEnabled() || !bluetoothAdapter.isDiscovering()) {
				Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, BluetoothConst.DISCOVERABLE_TIME);
				startActivityForResult(discoverableIntent, BluetoothConst.REQUESTED_ENABLE_DISCOVERABLE);
			}
		}
	}
	/**
	 * Prefixes device name with "CXN" and the site code, or restores the old name
	 * @param rename if true - rename device, otherwise restore the old name
	 */
	private void renameDevice(boolean rename) {
		// Does nothing while no adapter has been fetched, e.g. when the screen closes without any
		// Send.
		if( bluetoothAdapter != null ) {
			if ( rename ) {
				// The name is saved only when no rename is pending, so a second rename keeps the
				// original name rather than the prefixed one; restoring clears it again.
				if ( oldDeviceName == null ) {
					oldDeviceName = bluetoothAdapter.getName();
				}
				
				String siteCode = selectedSite.getSiteCode();
				
				// For site code "S1" and an original name "Phone", the adapter becomes
				// "CXNS1:Phone".
				bluetoothAdapter.setName("CXN"+siteCode+":" + oldDeviceName );
			} else if ( oldDeviceName != null ) {
				bluetoothAdapter.setName( oldDeviceName );
				oldDeviceName = null;
			}
		}
	}
	/**
	 *  Shows Beaming fail dialog
	 */
	private void showBeamingError() {
		errorDialog =  dUtility.getAlertBeamingError(this);
		errorDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// For the discoverable request, Android returns the granted duration on acceptance and
		// RESULT_CANCELED (0) on refusal, so any non-zero result shows the send dialog.
		if( requestCode == BluetoothConst.REQUESTED_ENABLE_DISCOVERABLE && resultCode != 0) {
			sendDialog = dUtility.getAlertSendSettings(this, getWaitDialogListener()); 
			sendDialog.show();
		}
	} 
	
	/**
	 * Returns DialogInterface.OnClickListener for send settings dialog's button
	 */
	private DialogInterface.OnClickListener getWaitDialogListener(){
		// The dialog's button cancels a send in progress: it stops the transferer and restores the
		// device name.
		DialogInterface.OnClickListener waitListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(transferer != null) {
					transferer.stop();
				}
				renameDevice(false);
				dialog.dismiss();
		  }};
		  return waitListener;
	}
	/**
	 *  Saves all site settings fields
	 */	
	private void saveAllFields() {
		 // FIELDS_LIST_STNG indices 0 to 4 hold user name, password, key, outside URL and inside
		 // URL, matching the single-field focus listeners.
		 ContentValues val = new ContentValues();
		 
		 val.put(SiteDynamicDAO.FIELDS_LIST_STNG[0], etrUserName.getText().toString());
		 val.put(SiteDynamicDAO.FIELDS_LIST_STNG[1], etrPsw.getText().toString());
		 val.put(SiteDynamicDAO.FIELDS_LIST_STNG[2], etrKey.getText().toString());
		 val.put(SiteDynamicDAO.FIELDS_LIST_STNG[3], etrOutUrl.getText().toString());
		 val.put(SiteDynamicDAO.FIELDS_LIST_STNG[4], etrInUrl.getText().toString());
			IDataBase db = dbManager.getDataBase();
			db.open();
			db.update("site_sync_config", val, null);
			db.close();
	}

	@Override
	public void sendInfo(ServiceConnection conn, Bundle info) {
		
	}

	@Override
	public void handleEvent(int messageType, String message) {
		// Sync events from SyncModule are forwarded unchanged to the Messenger built in onCreate.
		messenger.switchHandleEvent(messageType, message, null);
		
	}
	
	@Override
	public void loadingFinished() {
		
	}
	private Messenger messenger;
	
	/**
	 * field used for setting new name after 'usesrname changed' event  
	 */
	private String userNameBefore = "";
}
