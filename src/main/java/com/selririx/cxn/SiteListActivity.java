/*
 * Shows the stored sites as a table of tappable rows and receives a new site's settings from a
 * nearby device over Bluetooth. The receive button enables the adapter if needed and starts
 * discovery. One receiver collects found devices by name, and another, when discovery ends, offers
 * the devices whose names start with "CXN" by the site name embedded in them. Choosing one
 * connects the DataTransferer, which reports back through the Listener handler with an error or a
 * settings map; that map becomes a new, active site and the table is rebuilt. Receivers are
 * registered on resume or on the click and dropped in onStop, and prevActiveSite restores the
 * active site after returning from an edit screen.
 */
package com.selririx.cxn;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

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

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/***
 * Shows the list of configured sites and receives new site settings
 * from another device over bluetooth
 */
public class SiteListActivity extends Activity implements SyncListner {
	// Visible item positions
	public static final int TOP_ITEM = 0;
	public static final int MIDDLE_ITEM = 1;
	public static final int BOTTOM_ITEM = 2;
	public static final int SINGLE_ITEM = 3;
	private BroadcastReceiver actionFound;
	private BroadcastReceiver actionDiscoveryFinished;
	private BluetoothAdapter bluetoothAdapter;
	private Button btnDone;
	/**
	 * Guards against showing the device list twice per receive click; reset on each click and set
	 * once the list dialog appears.
	 */
	private boolean showed;
	private AlertDialog wait;
	private DialogUtility dUtility;
	private AlertDialog select;
	/**
	 * Devices found in the current activity's lifetime, keyed by Bluetooth name; a later device
	 * with the same name replaces the earlier one.
	 */
	private HashMap<String, BluetoothDevice> deviceList;
	private BroadcastReceiver btStateReceiver;
	private Listener listener;
	private DataTransferer transferer;
	private SiteStaticDAO staticDao;
	private AlertDialog received;
	private AlertDialog waitForDialog;
	private Button btnReceive;
	private Messenger messenger;
	private AlertDialog errorDialog;
	private SiteDynamicDAO dynamicDAO;
	/**
	 * Reassigned for every row added by SitesTable, so it holds only the last row's view.
	 */
	private RelativeLayout tableRow;
	private PreferencesUtility preferUtility;
	/**
	 * Active site name saved before opening an edit or add screen, so onResume can put it back.
	 */
	private String prevActiveSite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site_list);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		listener = new Listener();
		dUtility = DialogUtility.getInstance();
		preferUtility = PreferencesUtility.getInstance();
		preferUtility.setContext(this);
		deviceList = new HashMap<String, BluetoothDevice>();

		initializeTransferer();

		staticDao = SiteStaticDAO.getInstance(this);
		dynamicDAO = SiteDynamicDAO.getInstance(this);

		initControls();
		addListeners();

		messenger = new Messenger(this, null, errorDialog);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registers this screen for sync events only while it is in the foreground; onPause clears
		// it again.
		SyncModule.addListenerStaticaly(this);

		// If site was selected for editing, but user hadn't done any changes
		// restore previous state
		if (prevActiveSite != null && staticDao.getSitesNames().contains(prevActiveSite)) {
			staticDao.setActiveSiteName(prevActiveSite);
		}
		// Cleared so the restore happens at most once per visit to an edit screen.
		prevActiveSite = null;

		regStateChangeReceiver();
		// Returns early if the receivers are still registered, so repeated resumes do not register
		// duplicates.
		registerBluetoothListeners();
		// The table is rebuilt on every resume, picking up sites added or removed on other
		// screens.
		addListItems();
	}

	@Override
	protected void onPause() {
		super.onPause();

		SyncModule.addListenerStaticaly(null);
	}

	@Override
	protected void onStop() {
		// Each receiver is unregistered if its field is set, and the field cleared so that onResume
		// registers a fresh one; the transferer is stopped as well.
		if (btStateReceiver != null) {
			unregisterReceiver(btStateReceiver);
			btStateReceiver = null;
		}

		if (transferer != null) {
			transferer.stop();
		}

		if (actionFound != null) {
			unregisterReceiver(actionFound);
			actionFound = null;
		}

		if (actionDiscoveryFinished != null) {
			unregisterReceiver(actionDiscoveryFinished);
			actionDiscoveryFinished = null;
		}

		super.onStop();
	}

	private void initializeTransferer() {
		// Creates the transferer only once; onStop stops it but keeps the reference, so later
		// calls reuse the same instance.
		if (transferer == null) {
			transferer = new DataTransferer(listener);

			// This screen only receives settings; it never sends them.
			transferer.setMode(BluetoothConst.MODE_RECEIVE);
		}
	}

	private void addListItems() {
		List<String> sites = staticDao.getSitesNames();

		SitesTable table = new SitesTable(this, sites);
		// getTable clears the existing rows first, so repeated calls do not stack rows.
		table.getTable(R.id.tableGenStngs);
	}

	/**
	 * Find the Views in the layout
	 */
	private void initControls() {
		btnDone = (Button) findViewById(R.id.btnGenStngsDone);
		btnReceive = (Button) findViewById(R.id.btnSitesReceive);
	}

	private void addListeners() {
		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;

				// The next screen depends on whether any site is stored; finish removes this
				// screen from the back stack.
				if (staticDao.hasAnySite()) {
					intent = new Intent(SiteListActivity.this, PINScreenActivity.class);
				} else {
					intent = new Intent(SiteListActivity.this, NoSiteActivity.class);
				}

				startActivity(intent);
				finish();
			}
		});

		// Start look for new sites, if done search success - show dialog
		// with received site
		btnReceive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If Bluetooth is off, this only asks the user to enable it and the checks below
				// are skipped; onActivityResult then shows the wait dialog and the state receiver
				// starts discovery.
				initializeBluetooth();
				showed = false;

				if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
					if (bluetoothAdapter.isDiscovering()) {
						// Stops a running scan before a new one starts.
						cancelDiscovery();
					}

					wait = dUtility.getAlertBeamingLookingDev(SiteListActivity.this, getWaitDialogListener());
					wait.show();

					showed = false;
					initializeTransferer();

					Log.d("NewSiteActivity", "Starting discovery...");

					registerBluetoothListeners();
					doDiscovery();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent;

			if (staticDao.hasAnySite()) {
				intent = new Intent(this, PINScreenActivity.class);
			} else {
				intent = new Intent(this, NoSiteActivity.class);
			}

			startActivity(intent);
		}

		return super.onKeyDown(keyCode, event);
	}

	private Site createNewSite(HashMap<String, String> settings) {
		Site site = new Site();

		// The site code comes from a string resource, not from the received map; password and user
		// name start empty.
		site.setSiteCode(getString(R.string.newTitle));
		site.setPassword("");
		site.setUserName("");
		site.setSiteDirPath(SiteDynamicDAO.getInstance(this).getSiteDirPath(site.getSiteCode()));

		// Keys missing from the map give null values in the site.
		site.setPublicKey(settings.get("public_key"));
		site.setOutsideUrl(settings.get("URL_public"));
		site.setInsideUrl(settings.get("URL_private"));

		// The received site is also written to preferences before it is returned.
		preferUtility.writeReceivedSite(site);
		return site;
	}

	// Write new site into database
	private void saveReceivedSite(HashMap<String, String> settings) {
		Site newSite = createNewSite(settings);

		String pathSiteDir = dynamicDAO.getSiteDirPath(newSite.getSiteCode());

		// With no sites stored yet, the new site is made active before it is added to the list.
		if (staticDao.getSitesNames().size() == 0) {
			staticDao.setActiveSiteName(newSite.getSiteCode());
		}

		// A placeholder "NEW" entry left by the add-site screen is removed, so the list never
		// holds both.
		if (staticDao.getSitesNames().contains("NEW")) {
			staticDao.deleteSite("NEW");
		}

		staticDao.addSite(newSite.getSiteCode(), pathSiteDir);

		FileManager manager = new FileManager(this, newSite);
		// The new site becomes active before FileManager prepares it and before its settings are
		// saved through the dynamic DAO.
		staticDao.setActiveSiteName(newSite.getSiteCode());
		manager.setNewSite();

		dynamicDAO.saveSite(newSite);
	}

	// Delete all site related directories from folder
	private void deleteExistingSite(String siteName) {
		Site selectedSite = dynamicDAO.getSite(siteName);
		// getSite reads the active site's database, whose code may be another site's
		selectedSite.setSiteCode(siteName);

		String nameSelectedSite = selectedSite.getSiteCode();
		String nameActiveSite = staticDao.getActiveSiteName();
		List<String> listNamesSites = staticDao.getSitesNames();
		int countSites = listNamesSites.size();
		int idxActiveSite = listNamesSites.indexOf(nameActiveSite);

		// Picks a new active site when the deleted one is active. Example: with only A stored and
		// active, active and selected are cleared; with [A, B, C] and C active, B becomes active;
		// with A active, C becomes active. Deleting a site that is not active leaves the active
		// one alone.
		if (nameSelectedSite.compareTo(nameActiveSite) == 0 && countSites == 1) {
			staticDao.setActiveSiteName("");
			staticDao.setSelectedSiteName("");

		} else if (nameSelectedSite.compareTo(nameActiveSite) == 0 && countSites > 1 && idxActiveSite == (countSites - 1)) {
			String nameNewActiveSite = listNamesSites.get(countSites - 2);

			staticDao.setActiveSiteName(nameNewActiveSite);

		} else if (nameSelectedSite.compareTo(nameActiveSite) == 0 && countSites > 1 && idxActiveSite != (countSites - 1)) {
			staticDao.setActiveSiteName(listNamesSites.get(countSites - 1));

		}

		// The name is removed from the static list first, then the site's directory is deleted.
		staticDao.deleteSite(selectedSite.getSiteCode());

		FileManager manager = new FileManager(this, selectedSite);
		manager.deleteSiteDir(selectedSite);
	}

	private void doDiscovery() {
		// Restarts the scan if one is already running, so each click gets a full discovery.
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}

		bluetoothAdapter.startDiscovery();
	}

	private android.content.DialogInterface.OnClickListener getWaitDialogListener() {
		android.content.DialogInterface.OnClickListener waitListener = new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Cancelling any of the looking, choosing or waiting dialogs stops the transfer
				// and the scan.
				if (transferer != null) {
					transferer.stop();
				}

				cancelDiscovery();
				dialog.dismiss();
			}
		};

		return waitListener;
	}

	private void initializeBluetooth() {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (bluetoothAdapter == null) {
			dUtility.getAlertBTNotSupported(this).show();
		} else {
			if (!bluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The request code is matched in onActivityResult.
				startActivityForResult(enableBtIntent, BluetoothConst.BLUETOOTH_TURN_ON);
			}
		}
	}

	BroadcastReceiver getBroadcastReceiver() {

		// Prepare receiver to handle messages on different bluetooth actions
		BroadcastReceiver myReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// When discovery finds a device
				if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
					// Get the BluetoothDevice object from the Intent
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					// Remember the found device by its name
					Log.d("NewSiteActivity", "Device found " + device.getName() + " dev mac = " + device.getAddress());
					// A device without a name is stored under a null key; showDeviceList skips it.
					deviceList.put(device.getName(), device);
				}
			}
		};

		return myReceiver;
	}

	BroadcastReceiver getActionDiscoveryFinished() {

		// Prepare reveiver to handle messages about discovery finish actions
		BroadcastReceiver discoveryFinished = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The device list is shown at most once per receive click; the showed flag is
				// reset on each click. A discovery that ends before any receive is ignored.
				if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
					// The wait dialog exists only after a receive click or after Bluetooth was
					// enabled, so a scan finishing without one shows nothing.
					if (!showed && wait != null) {
						wait.dismiss();
						showDeviceList();

						showed = true;
					}
				}
			}
		};

		return discoveryFinished;
	}

	private BroadcastReceiver getBTStateChangeReceiver() {

		// When bluetooth gets enabled, resume connection sequence
		BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle b = intent.getExtras();

				b.getInt(BluetoothAdapter.EXTRA_STATE);

				// Only the transition to ON matters: the adapter is fetched again and discovery
				// starts. Other states are ignored.
				if (BluetoothAdapter.STATE_ON == b.getInt(BluetoothAdapter.EXTRA_STATE)) {
					bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					initializeTransferer();

					Log.d("NewSiteActivity", "Starting discovery...");

					registerBluetoothListeners();
					doDiscovery();
				}
			}
		};

		return stateChangeReceiver;
	}

	private void regStateChangeReceiver() {
		// Registering receiver to handle actions about bluetooth enabling
		// process, unless it is already registered since the last onStop
		if (btStateReceiver != null) {
			return;
		}
		IntentFilter actionChangeFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		btStateReceiver = getBTStateChangeReceiver();
		registerReceiver(btStateReceiver, actionChangeFilter);
	}

	private void registerBluetoothListeners() {
		// Registering receivers to handle found devices and
		// the end of discovery, unless they are already registered since the last onStop
		if (actionFound != null) {
			return;
		}
		IntentFilter actionFoundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		IntentFilter actionDiscoveryFinishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

		actionFound = getBroadcastReceiver();

		registerReceiver(actionFound, actionFoundFilter);
		actionDiscoveryFinished = getActionDiscoveryFinished();
		registerReceiver(actionDiscoveryFinished, actionDiscoveryFinishedFilter);
	}

	private void cancelDiscovery() {
		if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
	}

	private void showDeviceList() {
		final HashMap<String, BluetoothDevice> needDevices;
		needDevices = new HashMap<String, BluetoothDevice>();

		// Builds a map from site name to device out of the found devices' names.
		if (deviceList.size() != 0) {
			Set<String> names = deviceList.keySet();

			for (String name : names) {
				if (name != null && name.startsWith("CXN")) {
					int colon = name.indexOf(":");
					// Device names without the separator carry no site name
					if (colon < 3) {
						continue;
					}
					// The site name sits between the "CXN" prefix and the first colon. Example:
					// "CXNAlpha:01" has its colon at index 8, giving "Alpha". Two devices carrying
					// the same site name leave only the last one seen.
					String siteName = name.substring(3, colon);
					needDevices.put(siteName, deviceList.get(name));
				}
			}
		}

		// No matching device shows the beaming error instead of an empty choice list.
		if (needDevices.size() == 0) {
			errorDialog = dUtility.getAlertBeamingError(this);
			errorDialog.show();
		} else {
			// The dialog shows the names in this array's order, so the clicked index maps back to
			// the same key in needDevices.
			final String[] dev = new String[needDevices.size()];

			needDevices.keySet().toArray(dev);
			select = dUtility.getAlertBeamingChooseSite(SiteListActivity.this, getWaitDialogListener(), dev, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (transferer != null) {
						if (deviceList.size() > 0) {
							transferer.connect(needDevices.get(dev[which]));
						}

						select.dismiss();

						// The waiting dialog names the chosen site until the Listener receives a
						// result.
						waitForDialog = dUtility.getAlertBeamingWaiting(SiteListActivity.this, getWaitDialogListener(), dev[which]);
						waitForDialog.show();
					}
				}
			});

			select.show();
		}
	}

	private void showBeamingError() {
		errorDialog = dUtility.getAlertBeamingError(this);
		errorDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful enable shows the wait dialog; discovery itself is started by the state
		// receiver. A refusal leaves the screen unchanged.
		if (requestCode == BluetoothConst.BLUETOOTH_TURN_ON) {
			if (resultCode == Activity.RESULT_OK) {
				wait = dUtility.getAlertBeamingLookingDev(SiteListActivity.this, getWaitDialogListener());
				wait.show();
			}
		}
	}

	private android.content.DialogInterface.OnClickListener getSiteReceivedListener() {
		android.content.DialogInterface.OnClickListener receivedListener = new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				// The table is rebuilt only after the user confirms the received site.
				addListItems();
			}

		};

		return receivedListener;
	}

	/**
	 * Created in onCreate, so it handles transferer messages on the main thread and can show
	 * dialogs directly.
	 */
	class Listener extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case BluetoothConst.CONNECTION_ERROR:
				showBeamingError();
				break;
			case BluetoothConst.MESSAGE_RECEIVED:
				@SuppressWarnings("unchecked")
				HashMap< String, String > settings = (HashMap<String, String>) msg.obj;

				if (settings != null) {
					// This site_code value marks a refused connection because another client is
					// already connected.
					if ("multiple_connection".equals(settings.get("site_code"))) {
						waitForDialog.dismiss();

						errorDialog = dUtility.getClientConnectedError(SiteListActivity.this);
						errorDialog.show();
					} else {
						// A site code already stored, other than "NEW", is rejected: the scan and
						// transfer stop and the site-exists dialog is shown.
						if (staticDao.getSitesNames().contains(settings.get("site_code")) && !"NEW".equals(settings.get("site_code"))) {
							cancelDiscovery();

							if (transferer != null) {
								transferer.stop();
							}

							waitForDialog.dismiss();
							dUtility.getAlertSiteExist(SiteListActivity.this).show();
						} else {
							
							// A stored "NEW" placeholder is deleted first, including its
							// directory, before the received site is saved.
							if (staticDao.getSitesNames().contains(settings.get("site_code")) && "NEW".equals(settings.get("site_code"))) {
								deleteExistingSite(settings.get("site_code"));
							}
							
							saveReceivedSite(settings);
							cancelDiscovery();
							
							waitForDialog.dismiss();

							Log.d("SiteListActivity", "Received object = " + settings);

							received = dUtility.getAlertBeamingReceived(SiteListActivity.this, getSiteReceivedListener(), settings.get("site_code"));
							received.show();
						}
					}
				} else {
					// A null map counts as a failed transfer.
					waitForDialog.dismiss();

					errorDialog = dUtility.getAlertBeamingError(SiteListActivity.this);
					errorDialog.show();
				}

				break;
			}
		}
	}

	/**
	 * Builds the rows of the sites table. The first, last and only rows each use a different
	 * layout, and an "add site" row is appended at the end.
	 */
	private class SitesTable {
		public static final String ADD_TEXT_COLOR = "#60697C";
		public static final int TOP_ITEM = 0;
		public static final int MIDDLE_ITEM = 1;
		public static final int BOTTOM_ITEM = 2;
		public static final int SINGLE_ITEM = 3;

		private TableLayout table;
		private Activity activity;
		private List<String> items;
		private String addSiteTitle;
		private String newTitle;

		public SitesTable(Activity activity, List<String> items) {
			this.activity = activity;
			this.items = items;
			addSiteTitle = activity.getString(R.string.addSite);
			newTitle = activity.getString(R.string.newTitle);
		}

		public TableLayout getTable(int tableLayout) {
			table = (TableLayout) activity.findViewById(R.id.tableGenStngs);
			table.removeAllViews();

			// Examples: [] gives one single "add site" row; [A] gives A on top and "add site" at
			// the bottom; [A, B, C] gives A top, B and C middle and "add site" bottom. A list
			// holding the new-site title gets no "add site" row, and its last item uses the bottom
			// layout.
			if (items.isEmpty()) {
				addRow(addSiteTitle, SINGLE_ITEM);
			} else if (items.size() == 1) {
				String item = items.get(0);

				if (newTitle.equals(item)) {
					addRow(item, SINGLE_ITEM);
				} else {
					addRow(item, TOP_ITEM);
					addRow(addSiteTitle, BOTTOM_ITEM);
				}
			} else if (items.size() > 1) {
				for (int i = 0; i < items.size(); i++) {
					String item = items.get(i);

					if (i == 0) {
						addRow(item, TOP_ITEM);
					} else if (i == (items.size() - 1) && !items.contains(newTitle)) {
						addRow(item, MIDDLE_ITEM);
					} else if (i == (items.size() - 1) && items.contains(newTitle)) {
						addRow(item, BOTTOM_ITEM);
					} else {
						addRow(item, MIDDLE_ITEM);
					}
				}

				if (!items.contains(newTitle)) {
					addRow(addSiteTitle, BOTTOM_ITEM);
				}
			}

			return table;
		}

		private void addRow(final String item, int kindLayout) {
			// Stays -1 only for an unknown kind; the four kinds used here always set a layout.
			int rowLayout = -1;

			switch (kindLayout) {
			case TOP_ITEM:
				rowLayout = R.layout.top_table_row;
				break;
			case MIDDLE_ITEM:
				rowLayout = R.layout.table_row;
				break;
			case BOTTOM_ITEM:
				rowLayout = R.layout.bottom_row;
				break;
			case SINGLE_ITEM:
				rowLayout = R.layout.single_row;
				break;

			default:
				break;
			}

			LayoutInflater inflater = activity.getLayoutInflater();
			TableRow row = (TableRow) inflater.inflate(rowLayout, table, false);
			final TextView content = (TextView) row.findViewById(R.id.tblrContent);

			// The "add site" row is told apart by its text and drawn in a muted color.
			if (addSiteTitle.equals(item)) {
				content.setTextColor(Color.parseColor(ADD_TEXT_COLOR));
			}

			content.setText(item);
			// The tag keeps the row's text for the click handler.
			content.setTag(item);

			tableRow = (RelativeLayout) row.findViewById(R.id.row);
			tableRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String addSiteTitle = getString(R.string.addSite);
					Intent intent;

					// The "add site" row opens the new-site screen with "NEW" as the active site;
					// onResume restores the previous active site if it still exists.
					if (addSiteTitle.equals(content.getTag())) {
						intent = new Intent(SiteListActivity.this, NewSiteActivity.class);
						prevActiveSite = staticDao.getActiveSiteName();

						staticDao.setActiveSiteName("NEW");
					} else {
						// Any other row opens that site's settings with it marked both selected
						// and active, remembering the previous active site for onResume.
						intent = new Intent(SiteListActivity.this, GeneralSettingsActivity.class);
						staticDao.setSelectedSiteName(item);

						prevActiveSite = staticDao.getActiveSiteName();

						staticDao.setActiveSiteName(item);
					}

					startActivity(intent);
				}
			});

			table.addView(row);
		}

	}

	@Override
	public void handleEvent(final int messageType, final String message) {
		// Sync events are passed to the messenger, which decides how to show them.
		messenger.switchHandleEvent(messageType, message, null);
	}

	@Override
	public void sendInfo(ServiceConnection conn, Bundle info) {
		
	}

	@Override
	public void loadingFinished() {
		
	}
}
