/*
 * Shows a PIN entry screen for the active site and controls access to the app, working with the
 * bound SyncModule service for syncs. A TextWatcher checks input once it reaches the site's PIN
 * length. It asks SiteDynamicDAO for the PIN check, the wrong-attempt count and content expiry,
 * and then either opens MVXMLActivity, shows an alert, or locks and purges the data and resyncs.
 * runService starts and binds the service, and onServiceConnected hands over syncModule and
 * registers this activity as its listener. handleEvent then turns sync events into ProgressDialogs
 * and Messenger messages, and the static SyncModule.isSync flag holds back most checks while a
 * sync runs.
 */
package com.selririx.cxn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selririx.cxn.app.AppLockTimer;
import com.selririx.cxn.app.NixCRC32;
import com.selririx.cxn.app.db.SiteDynamicDAO;
import com.selririx.cxn.app.db.SiteStaticDAO;
import com.selririx.cxn.app.listeners.SyncListner;
import com.selririx.cxn.app.pojo.Site;
import com.selririx.cxn.app.utility.DialogUtility;
import com.selririx.cxn.app.utility.PreferencesUtility;
import com.selririx.cxn.sync.SyncModule;

/**
 * PIN entry screen activity
 * 
 * 
 */
public class PINScreenActivity extends Activity implements SyncListner {

	/**
	 * Boolean intent extra. When true, onResume opens the app without a PIN and writes false back,
	 * so this happens only once per intent.
	 */
	public static final String PIN_SCREEN_PARAMETER = "openAppWithoutPin";
	/**
	 * Intent extra naming the screen to go back to. openApplication starts index.mvxml when it is
	 * null or "new site", and otherwise finishes this activity.
	 */
	public static final String PREV_SCREEN = "prev screen";
        /**
         * Boolean intent extra read in onResume. When true, the next service connection starts a
         * sync at once if none is running.
         */
        private static final String IS_PREDEFINED = "isPredef";
        
	/**
	 * Flipped by onConfigurationChanged; onResume skips checkActiveSite while it is true.
	 */
	private boolean isConfigChanged;
	/**
	 * Wrong tries left, recomputed on each full-length entry as the lockout threshold minus the
	 * stored wrong count minus one.
	 */
	private int leftAttempts;
	private boolean isSitePredef;
	/**
	 * True while the lockout purge and resync run. It stops handleEvent from opening the normal
	 * sync progress dialog and makes syncSuccsesful close the lock dialog.
	 */
	private boolean isLock;
        
	private SiteStaticDAO staticDAO;
	private SiteDynamicDAO dynamicDao;
	private DialogUtility dlgUtility;

	private AlertDialog noDataDialog;
	/**
	 * Static handler created on the UI thread in onCreate.
	 */
	public static Handler dialogHandler;
	/**
	 * Set when checkNewSitePin shows its change-PIN alert; while it stays true, further calls show
	 * nothing.
	 */
	public static boolean isPinReseted;

	/**
	 * Set by the lockout worker so that the next service connection starts a sync.
	 */
	private boolean reUpdate;
	private String prevScreenName;
	/**
	 * Given the current progress dialog and used to show sync errors and results.
	 */
	private Messenger messenger;

	private Site activeSite;
	private PreferencesUtility preferUtility;

	private Handler mHandler = new Handler();
	private Context context = this;
	/**
	 * Message codes shared by LockHandler and ProgressHandler.
	 */
	private final int LOCK_PROGRESS_STOP = 1;
	private final int LOCK_PROGRESS_START = 0;
	/**
	 * Both handlers are created with the activity on the main thread, so their messages run on the
	 * UI thread even when sent from the lockout flow.
	 */
	private LockHandler lockHandler = new LockHandler();
	public ProgressHandler progHandler = new ProgressHandler();

	// UI objects
	private EditText etrPIN;
	private Button btnStng;
	private TextView txvActiveSite;
	private RelativeLayout rowSite;

	private SyncModule syncModule;
	private boolean isServiceBound;

	// for display prg dialog
	private ProgressDialog dlgSync;

	// for display alert dialog
	private AlertDialog alertToShow;

	/**
	 * True if the application purge own data.
	 */
	public static boolean isPurging;
	/**
	 * Shown during the lockout purge; closed by LockHandler, or by STOP_DIALOG and
	 * SHOW_ERROR_MESSAGE events.
	 */
	private ProgressDialog lockDialog;
	/**
	 * Last full-length text the watcher acted on. Equal text is ignored, so repeated callbacks
	 * with the same value do not run the checks twice.
	 */
	private String textBeforeInput = "";
	/**
	 * mConnection is the anonymous type for binding service for interaction
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// As we have bound to an explicit service that we know is running
			// in our own process, we can cast its IBinder to a concrete class
			// and directly access it.
			syncModule = ((SyncModule.LocalBinder) service).getService();
			Log.d(getClass().getSimpleName(),
					getResources().getString(R.string.iService_connected));
                        
			// A predefined site with no sync running starts one immediately. The method then sets
			// the static isSync flag and clears isSitePredef, so a reconnection does not repeat
			// this.
			if (!SyncModule.isSync && isSitePredef) {
				syncModule.setService(activeSite, PINScreenActivity.this);
				connectListener();
				Log.d(getClass().getSimpleName(),
						getResources().getString(R.string.iSyncro_begin));
				beginSync();
				SyncModule.isSync = true;
				isSitePredef = false;
			} else {
				// set service
				syncModule.setService(activeSite, PINScreenActivity.this);
				connectListener();
				// reUpdate comes from the lockout worker. If syncModule was still null when that
				// worker called beginSync, only a log line was written, so the sync starts here
				// once the service arrives.
				if (reUpdate) {
					beginSync();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			syncModule = null;
			Log.d(getClass().getSimpleName(),
					getResources().getString(R.string.iServoce_disconected));
		}
	};

	/**
	 * Checks the entered PIN once it reaches the site's PIN length
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String currentText = s.toString();
			// On the first typed character the active site is reloaded from the database. A purged
			// site with no sync running and no received data gets the purge alert, and the field
			// is cleared instead of accepting input.
			if (currentText.length() == 1) {
				activeSite = dynamicDao.getSite(staticDAO.getActiveSiteName());
				boolean isSiteReceived = preferUtility
						.isSiteReceived(activeSite);
				if (activeSite.isSitePurged() && !SyncModule.isSync && !isSiteReceived) {
					DialogInterface.OnClickListener listenerPosBtn = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							beginSync();
						}
					};

					dlgUtility.getPurgedSiteAlert(context, listenerPosBtn)
							.show();
					// Detaching the watcher while clearing keeps setText("") from re-entering
					// afterTextChanged.
					etrPIN.removeTextChangedListener(this);
					etrPIN.setText("");
					etrPIN.addTextChangedListener(this);
					return;
				}
			}
			boolean isSiteReceived = preferUtility.isSiteReceived(activeSite);
			// Text identical to the last processed value is skipped.
			if (!textBeforeInput.equals(currentText)) {
				if (currentText.length() == activeSite.getPinLength()) {
					// Example: with a threshold of 3 and 0 stored wrong PINs this gives 2. Each
					// wrong entry with leftAttempts above 0 adds one to the stored count, so the
					// third wrong entry sees 3-2-1 = 0 and reaches the lockout branch.
					leftAttempts = activeSite.getPinLockoutThreshold()
							- dynamicDao.getCountWrongPin() - 1;
					textBeforeInput = s.toString();
					// A site whose code ends with the codeNewSite string has no data yet. A single
					// reused noDataDialog offers a sync and the field is cleared.
					if (!SyncModule.isSync
							&& activeSite
									.getSiteCode()
									.endsWith(getString(R.string.codeNewSite))) {

						DialogInterface.OnClickListener listenerPosBtn = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								beginSync();
							}
						};
						if (noDataDialog == null) {
							noDataDialog = dlgUtility.getNoSiteDataAlert(
									PINScreenActivity.this, listenerPosBtn);
						}
						if (!noDataDialog.isShowing()) {
							noDataDialog.show();
						}
						etrPIN.removeTextChangedListener(this);
						etrPIN.setText("");
						textBeforeInput = "";
						etrPIN.addTextChangedListener(this);
					} else {

						if (activeSite.isSitePurged() && !SyncModule.isSync
								&& !isSiteReceived) {
							DialogInterface.OnClickListener listenerPosBtn = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									beginSync();
								}
							};

							dlgUtility.getPurgedSiteAlert(context,
									listenerPosBtn).show();
							etrPIN.removeTextChangedListener(this);
							etrPIN.setText("");
							etrPIN.addTextChangedListener(this);
						} else if (!activeSite.isSitePurged()
								&& activeSite.getPinHash() == 0) {
							etrPIN.removeTextChangedListener(this);
							etrPIN.setText("");
							textBeforeInput = "";
							etrPIN.addTextChangedListener(this);
							DialogInterface.OnClickListener listenerPosBtn = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									beginSync();
								}
							};

							dlgUtility.getSiteLockedAlert(context,
									listenerPosBtn).show();
						} else if (leftAttempts >= 0
								&& dynamicDao.isPinRight(activeSite, currentText)
								&& dynamicDao.getDateExpirationTime() < System.currentTimeMillis()) {
							// check content expiration
							etrPIN.removeTextChangedListener(this);
							// A correct PIN whose content expiration time has already passed runs
							// a content-expiry sync instead of opening the app. This branch is
							// tested before the opening branch, so it takes precedence.
							etrPIN.setText("");
							textBeforeInput = "";
							etrPIN.addTextChangedListener(this);
							runContentExpireSync();
							return;
						} else if (leftAttempts == 0
								&& !dynamicDao
										.isPinRight(activeSite, currentText)) {
							// Last allowed try used up with a wrong PIN: the field is cleared,
							// lockHandler shows the lock dialog, and a worker thread locks and
							// purges the database, then starts a sync.
							etrPIN.setText("");
							lockDialog = new ProgressDialog(PINScreenActivity.this);
							lockDialog
									.setMessage(getString(R.string.alertviewLockoutSyncTitle));
							lockDialog.setCanceledOnTouchOutside(false);
							lockHandler.sendEmptyMessage(LOCK_PROGRESS_START);

							Runnable runnable = new Runnable() {
								@Override
								public void run() {
									dynamicDao.lockDB();
									dynamicDao.purgeDB();
									// isLock and reUpdate tell handleEvent and onServiceConnected
									// that this sync follows a lockout.
									isLock = true;
									reUpdate = true;
									// Prepares a looper on this worker thread before beginSync
									// runs on it.
									Looper.prepare();
									beginSync();
								}
							};
							Thread threadLock = new Thread(runnable);
							threadLock.start();

						} else if (leftAttempts >= 0
								&& dynamicDao
										.isPinRight(activeSite, currentText)) {
							// Correct PIN with tries left: openApplication resets the wrong count.
							// The app lock timer then starts with the authentication window
							// multiplied by 60000, so 5 gives 300000 ms.
							openApplication();
							int lockPeriod = activeSite
									.getAuthenticationWindow() * 60000;
							AppLockTimer lockTimer = AppLockTimer.getInstance();
							lockTimer.init(lockPeriod, PINScreenActivity.this);
							lockTimer.startLockPeriod();
						} else if (leftAttempts > 0
								&& !dynamicDao
										.isPinRight(activeSite, currentText)) {
							// Wrong PIN with tries left: the local count drops, the stored count
							// rises, and the alert's button clears the field.
							leftAttempts--;
							dynamicDao.increaseCountWrongPin();

							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									etrPIN.setText("");
									dialog.cancel();
								}
							};

							dlgUtility
									.getWrongPinAlert(context, listener)
									.show();

						}
					}

				} else {
					// Shorter input is only recorded, so the next change is compared against it.
					textBeforeInput = s.toString();
				}

			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_screen);
		// Init some resourses
		staticDAO = SiteStaticDAO.getInstance(this);
		dynamicDao = SiteDynamicDAO.getInstance(this);
                dlgUtility = DialogUtility.getInstance();
		
		prevScreenName = getIntent().getStringExtra(PREV_SCREEN);
		preferUtility = PreferencesUtility.getInstance();
		preferUtility.setContext(this);
		dialogHandler = new Handler();

		// addListeners attaches the watcher, but it is detached right after so that clearing the
		// field here runs no checks; onResume attaches it again.
		initControls();
		addListeners();

		// Starts and binds the service only when no sync is running.
		checkService(SyncModule.isSync);
		etrPIN.removeTextChangedListener(textWatcher);
		etrPIN.setText("");

		// Init Messenger which is will send messages about errors from Service
		messenger = new Messenger(PINScreenActivity.this, dlgSync, alertToShow);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the static listener while paused so sync events are not delivered to a hidden
		// screen; onResume registers it again.
		SyncModule.addListenerStaticaly(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (SyncModule.isSync) {
			connectListener();
		}
		
		SyncModule.addListenerStaticaly(this);
		// With no pending alert and the MVXMLActivity alert not dismissed, the success handling
		// for the active site runs again with isLock cleared.
		if (alertToShow == null && !MVXMLActivity.isAlertDialogDissmissed()) {
			isLock = false;
			syncSuccsesful(staticDAO.getActiveSiteName());
		}
		if (preferUtility == null) {
			preferUtility = PreferencesUtility.getInstance();
			preferUtility.setContext(this);
		}

		// The extra is written back as false after reading, so a later resume of the same intent
		// does not repeat the predefined-site sync.
		isSitePredef = getIntent().getBooleanExtra(IS_PREDEFINED, false);
		if(isSitePredef) {
			getIntent().putExtra(IS_PREDEFINED, false);
		}

		// Site checks run only when no sync is active; checkActiveSite also starts and binds the
		// service.
		if (!SyncModule.isSync) {
			initActiveSite();
			showActiveSiteRow();
			if (!isConfigChanged) {
				checkActiveSite();
			}
		}
		// Clears any text with the watcher detached, then attaches it again so that only real
		// typing is checked.
		etrPIN.removeTextChangedListener(textWatcher);
		etrPIN.setText("");
		etrPIN.addTextChangedListener(textWatcher);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			boolean openApp = extras.getBoolean(PIN_SCREEN_PARAMETER);
			if (openApp) {
				getIntent().putExtra(PIN_SCREEN_PARAMETER, false);
				openApplication();
			}
		}

		// hide lock time dialog at that screen.

		AppLockTimer lockTimer = AppLockTimer.getInstance();
		// Coming back to this screen cancels a running app lock timer.
		if (lockTimer.isLockRunning()) {
			lockTimer.cancelLock();
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinds only when runService has bound the service.
		if (isServiceBound) {
			unbindService(mConnection);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		// Back opens IntermediateActivity with shut_down set and CLEAR_TOP, which clears the
		// activities above it. The key counts as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent mainActivity = new Intent(this, IntermediateActivity.class);
			mainActivity.putExtra("shut_down", true);
			mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainActivity);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	// -------------------------------------------------------------------------------------------
	// Service Listeners implements
	// -------------------------------------------------------------------------------------------
	/**
	 * Return the resource id for correct sync title
	 * 
	 * @return initial or regular sync title
	 */
	private int chooseSyncTitle() {
		String code = dynamicDao.getSite(staticDAO.getActiveSiteName())
				.getSiteCode();
		// A site code of "NEW" selects the initial-sync title, and any other code selects the
		// regular one.
		return ("NEW".equals(code)) ? R.string.alertviewInitSyncTitle
				: R.string.alertviewSyncTitle;
	}

        @Override
	public synchronized void handleEvent(final int messageType, final String message) {
		// The sync reports from its worker threads; its dialogs are shown on the UI thread.
		runOnUiThread(new Runnable() { public void run() {
		// Events may come from sync worker threads, so the whole switch is posted to the UI
		// thread; synchronized guards only the posting.
		switch (messageType) {
		// start sync
		case START_DIALOG:
			// During a lockout the lock dialog is already showing, so no sync progress dialog is
			// created.
			if (!isLock) {
				dlgSync = new ProgressDialog(PINScreenActivity.this);
				messenger.setProgressDialog(dlgSync);
				dlgSync.setTitle(getString(chooseSyncTitle()));
				dlgSync.setMessage(getString(R.string.alertviewInitSyncMessage));
				dlgSync.setCanceledOnTouchOutside(false);
				DialogInterface.OnClickListener listenerCancelBtn = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (syncModule != null) {
							syncModule.doCancel(null);
						} else {
							Log.d(getClass().getSimpleName(),
									getResources().getString(
											R.string.service_not_created));
						}

					}

				};

				dlgSync.setButton(getString(R.string.cancel), listenerCancelBtn);

				dlgSync.setCancelable(false);
				dlgSync.show();
			}
			break;
		case STOP_DIALOG:
			// Clears the lock state and replaces any progress dialog with a non-cancelable
			// stopping dialog. After 2500 ms it passes the message, or nulls, to the messenger,
			// which already holds the new dialog.
			isLock = false;
			if (lockDialog != null && lockDialog.isShowing()) {
				isPurging = false;
				lockDialog.dismiss();
			}
			if (dlgSync != null) {
				dlgSync.dismiss();
				dlgSync = null;
			}
			dlgSync = new ProgressDialog(PINScreenActivity.this);
			messenger.setProgressDialog(dlgSync);
			dlgSync.setTitle("");
			dlgSync.setMessage(getString(R.string.stopping_sync));
			dlgSync.setCanceledOnTouchOutside(false);
			dlgSync.show();
			dlgSync.setCancelable(false);
			
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (message != null) {
							messenger.sendMessage(getResources().getString(
									R.string.syncErrorTitle), message,
									0, 0);
						} else {
							messenger.sendMessage(null, null,
									0, 0);
						}
					}
				}, 2500);
			
			break;

		case SHOW_ERROR_MESSAGE:
			// On an error the messenger shows the message, and the lock and progress dialogs are
			// both closed.
			isLock = false;
			messenger.showErrorMessage(message);
			if (lockDialog != null && lockDialog.isShowing()) {
				isPurging = false;
				lockDialog.dismiss();
			}
			if (dlgSync != null) {
				dlgSync.dismiss();
				dlgSync = null;
			}

			break;

		case SYNC_SUCCSESFUL:
				syncSuccsesful(message);
			break;
		case SYNC_AUTO_CANCEL:
			// Clears the lock state and forwards the message under the sync error title.
			isLock = false;
			messenger.sendMessage(getString(R.string.syncErrorTitle),
					message, 2, 1);
			break;
		case OLD_SITE_DATA:
			// Closes the progress dialog and reports the message under the old-site-data title.
			isLock = false;
			if (dlgSync != null) {
				dlgSync.dismiss();
				dlgSync = null;
			}
			messenger.sendMessage(getString(R.string.error_old_site_data_title),
					message, 0, 0);
			break;
		}
		}});
	}

	/**
	 * Successful finished sync
	 * 
	 * @param message
	 *            - name of the synced site
	 */
	private void syncSuccsesful(String message) {
		// After a lockout sync, the lock dialog is closed through lockHandler.
		if (isLock) {
			lockHandler.sendEmptyMessage(LOCK_PROGRESS_STOP);
			isLock = false;
		}
		if (dlgSync != null) {
			if (dlgSync.isShowing()) {
				dlgSync.dismiss();
			}
		}

		Log.d("--syncResPin--", "syncSes");
		Log.d("--syncResPin--", message);
		try {
			// The label update is posted through mHandler and also reapplies the PIN length
			// filter; exceptions are printed and ignored.
			updateComponet(txvActiveSite, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
		activeSite = dynamicDao.getSite(message);

		String newSiteMessage = "New site is " + message + "\n" + dynamicDao.getSiteMessage();
		messenger.sendMessage(
				getString(R.string.iSynco_succesful_finished2),
				newSiteMessage, 0,
				3);

		// After the result is reported, the site is removed from the preferences that
		// isSiteReceived consults.
		preferUtility.removeSite(activeSite);
		Log.d("--syncResPin--", message);

		// A reset PIN with a nonzero hash prompts for a new PIN.
		if (activeSite.isPinReset() && activeSite.getPinHash() != 0) {
			checkNewSitePin();
		}
	}

	private void checkNewSitePin() {
		if (!isPinReseted) {
			isPinReseted = true;
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// if field not empty, opening New PIN Activity
					dialog.cancel();
					// The alert's button opens PinEditorActivity with "type parent screen" set to
					// false.
					Intent activity = new Intent(context,
							PinEditorActivity.class);
					activity.putExtra(
							"type parent screen", false);
					context.startActivity(activity);
				}
			};
			dlgUtility.getChangePinForSiteAlert(context,
					listener).show();
		}
	}

	private void updateComponet(final TextView view, final String text) {

		// Posted through mHandler so the view changes run on the UI thread.
		mHandler.post(new Runnable() {
			public void run() {
				view.setText(text);
				initActiveSite();
			}

		});
	}

	// -------------------------------------------------------------------------------------------
	// SiteListActivity showing related
	// -------------------------------------------------------------------------------------------
	/**
	 * Initialize the view objects
	 */
	private void initControls() {
		btnStng = (Button) findViewById(R.id.btnPinScrStng);
		txvActiveSite = (TextView) findViewById(R.id.lblPinScrActiveSite);
		etrPIN = (EditText) findViewById(R.id.etrPinScrPIN);
		// Focuses the PIN field so that it receives the typed input.
		etrPIN.requestFocus();
		rowSite = (RelativeLayout) findViewById(R.id.rowPinScrSite);
	}

	/**
	 * Shown of hide active site row depend of the count snaptiks, where more
	 * one, row shown and altWise hidden
	 */
	private void showActiveSiteRow() {
		// With exactly one site the row is INVISIBLE, so it keeps its layout space; otherwise it
		// shows the active site name.
		if (isSiteOne()) {
			rowSite.setVisibility(android.view.View.INVISIBLE);
		} else {
			rowSite.setVisibility(android.view.View.VISIBLE);
			txvActiveSite.setText(staticDAO.getActiveSiteName());
		}
	}

	/**
	 * Add action listeners to view objects
	 */
	private void addListeners() {
		// Settings opens SiteListActivity and finishes this screen, while the site row opens
		// SitePickerActivity and keeps this screen.
		btnStng.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Start edit site screen
				Intent intent = new Intent(PINScreenActivity.this,
						SiteListActivity.class);
				startActivity(intent);
				finish();
			}
		});

		rowSite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PINScreenActivity.this,
						SitePickerActivity.class);
				startActivity(intent);
			}

		});

		etrPIN.addTextChangedListener(textWatcher);

	}

	/**
	 * Compare count of saved snaptiks with 1
	 * 
	 * @return true - counts is equals; false not_equals
	 */
	private boolean isSiteOne() {
		return staticDAO.getCountSites() == 1;
	}

	/**
	 * Selects from data base an active site and sets some profile config values
	 * filter pin for input
	 */
	private void initActiveSite() {
		String codeActiveSite = staticDAO.getActiveSiteName();
		activeSite = dynamicDao.getSite(codeActiveSite);

		int maxLength = activeSite.getPinLength();
		// LengthFilter(0) would reject every character, so a PIN length of 0 still allows one.
		if (maxLength == 0) {
			// if pin length is 0 put sym to input filter
			maxLength = 1;
		}
		InputFilter maxLengthFilter = new InputFilter.LengthFilter(maxLength);
		etrPIN.setFilters(new InputFilter[] { maxLengthFilter });
		
	}

	/**
	 * Does initialize a active site and does valid checks, showing the
	 * matching alert.
	 */
	private void checkActiveSite() {
		// Starts and binds the service before the checks, so the alerts' sync buttons can reach
		// it.
		runService();
		String nameActiveSite = staticDAO.getActiveSiteName();
		activeSite = dynamicDao.getSite(nameActiveSite);
		// XOR of the CRC32 values of the site name and public key, cast to int. When it equals the
		// stored PIN hash and isProhibitLoginSameasPin is set, the same-as-login alert is shown.
		long hashNameActiveSite = (int) (NixCRC32.getCRC32(nameActiveSite)
				^ NixCRC32.getCRC32(activeSite.getPublicKey()));
		// Checks run in priority order and show at most one alert: no data, purged, locked,
		// expired PIN, then the reset and prohibited-PIN rules. The first three are skipped for a
		// predefined site or a running sync.
		if (!"new site".equals(prevScreenName)
				&& dynamicDao.isSiteNew(this, nameActiveSite) && !isSitePredef && !SyncModule.isSync) {
			DialogInterface.OnClickListener listenerPosBtn = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					beginSync();
				}
			};
			dlgUtility.getNoSiteDataAlert(this, listenerPosBtn).show();
		} else {
			if (activeSite.isSitePurged() && !isSitePredef && !SyncModule.isSync) {
				// On a purged site, a nonzero hash shows the purge alert. A zero hash shows the
				// locked alert, except for a site named "NEW" or while isPurging is set.
				if (activeSite.getPinHash() != 0) {
					// Show alert that site purged
					DialogInterface.OnClickListener listenerPosBtn = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							beginSync();
						}
					};
					dlgUtility.getPurgedSiteAlert(context,
							listenerPosBtn).show();
				} else if (activeSite.getPinHash() == 0
						&& !"NEW".equals(nameActiveSite) && !SyncModule.isSync && !isPurging) {
					DialogInterface.OnClickListener listenerPosBtn = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							beginSync();
						}
					};
					dlgUtility.getSiteLockedAlert(context, listenerPosBtn)
							.show();
				}

			} else if (activeSite.getPinHash() == 0 && !isSitePredef && !SyncModule.isSync
					&& !isPurging) {

				DialogInterface.OnClickListener listenerPosBtn = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						beginSync();
					}
				};

				dlgUtility.getSiteLockedAlert(context, listenerPosBtn).show();
			} else if (nameActiveSite.compareTo(getString(R.string.codeNewSite)) != 0
					&& dynamicDao.isPinExpired(activeSite)) {
				dlgUtility.getExpiredPinAlert(context).show();
			} else {
				if (activeSite.isPinReset() && activeSite.getPinHash() != 0) {
					checkNewSitePin();
				} else if (activeSite.isProhibitLoginSameasPin()
						&& activeSite.getPinHash() == hashNameActiveSite) {
					dlgUtility.getChangePinSameAsLoginPinAlert(context).show();
				} else if (activeSite.isEnableProhibitedPins()) {
					dlgUtility.getChangePinProhibitedPinAlert(context).show();
				} else if (activeSite.isProhibitLoginSameasPin()
						&& dynamicDao.isPinSubstrUsername(activeSite)) {
					dlgUtility.getPinIsSubstringOfLoginAlert(context).show();
				}
			}
		}
	}

	private void connectListener() {
            // With syncModule null nothing is registered; onServiceConnected calls this again.
            if (syncModule != null) {
                syncModule.addListener(this);
            }
	}

	/**
	 * Starts and binds the sync service
	 */
	private void runService() {
		// startService keeps the service running beyond the binding, and bindService delivers
		// syncModule later through mConnection. The flag lets onDestroy unbind.
		Intent serviceIntent = new Intent(this, SyncModule.class);
		startService(serviceIntent);
		bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
		isServiceBound = true;
	}

	private void checkService(boolean isSync) {
		if (!isSync) {
			runService();
		}
	}

	/**
	 * Start sync
	 */
	private void beginSync() {
		// Binds again on every call; if syncModule is not connected yet, no sync is started here.
		runService();
		if (syncModule != null) {
			syncModule.setService(activeSite, this);
			syncModule.doSync();
		} else {
			Log.d(getClass().getSimpleName(), "Service not created!!!");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Flips on every configuration change, so the flag alternates with each change.
		isConfigChanged = !isConfigChanged;
	}

	private void openApplication() {
		// Resets the stored wrong-PIN count before leaving the PIN screen.
		dynamicDao.resetCountWrongPin();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etrPIN.getWindowToken(), 0);

		Intent mvxmlIntent = new Intent(PINScreenActivity.this,
				MVXMLActivity.class);

		String prevScreen = getIntent().getStringExtra(PREV_SCREEN);

		// A null or "new site" previous screen starts MVXMLActivity at index.mvxml; otherwise this
		// activity just finishes.
		if (prevScreen == null || "new site".equals(prevScreen)) {
			mvxmlIntent.putExtra("fileNameAttr", "index.mvxml");
			startActivity(mvxmlIntent);
		} else {
			mvxmlIntent.putExtra("fileNameAttr", prevScreen);
			finish();
		}
	}

	private class ProgressHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Drives dlgSync with the shared codes and ignores a null dialog.
			if (msg.what == LOCK_PROGRESS_START && dlgSync != null) {
				dlgSync.show();
			}
			if (LOCK_PROGRESS_STOP == msg.what && dlgSync != null) {
				dlgSync.dismiss();
                Log.d("PINScreen", "ProgressHandler dissmis");
			}
		}
	}

	private class LockHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// isPurging is true while the lock dialog shows; checkActiveSite reads it to hold back
			// the locked-site alert.
			if (msg.what == LOCK_PROGRESS_START && lockDialog != null) {
				isPurging = true;
				lockDialog.show();
			}
			if (LOCK_PROGRESS_STOP == msg.what && lockDialog != null) {
				isPurging = false;
				lockDialog.dismiss();
			}
		}
	}

	/**
	 * Empty SyncListner callbacks; this screen reacts only through handleEvent.
	 */
	@Override
	public void sendInfo(ServiceConnection conn, Bundle info) {
		
	}

	@Override
	public void loadingFinished() {

	}

	private void runContentExpireSync() {
		// Builds a progress dialog titled for the content-expiry sync, whose Cancel button asks
		// the service to cancel.
		dlgSync = null;
		dlgSync = new ProgressDialog(this);
		dlgSync.setTitle(getString(R.string.expire_date_sync_header));
		dlgSync.setMessage(getString(R.string.alertviewInitSyncMessage));
		dlgSync.setCanceledOnTouchOutside(false);
		dlgSync.setButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (syncModule != null) {
					syncModule.doCancel(null);
				} else {
					Log.d(getClass().getSimpleName(), getResources().getString(
							R.string.service_not_created));
				}
			}
		});

		// Starts the sync only when the service is already connected; otherwise nothing starts.
		if (syncModule != null) {
			syncModule.setService(activeSite, this);
			syncModule.doSync();
		}
	}

}
