/*
 * Builds the app's alert dialogs from string resources through one shared instance. Most builders
 * write the fields title, msg, posButton, negButton and the button listeners, then hand them to
 * getAlert, which adds only the parts that are present and turns off cancelling by back key or
 * outside touch. The fields only carry values into the call that sets them; where a builder wants
 * no title, message or button it passes null explicitly instead of relying on them. Each method
 * returns a dialog that is not yet shown; the Accept button of getClientConnectedError builds and
 * shows a second alert.
 */
package com.selririx.cxn.app.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.selririx.cxn.PinEditorActivity;
import com.selririx.cxn.R;

public class DialogUtility {

	/**
	 * Created on the first getInstance call and then reused; the private constructor leaves
	 * getInstance as the only way to obtain an instance.
	 */
	private static DialogUtility instance = null;

	/**
	 * Scratch fields: each builder sets the ones it passes on before passing them, so values left
	 * by an earlier call are never read.
	 */
	private String title;

	private String msg;

	private String posButton;

	private DialogInterface.OnClickListener listenerPosBtn;

	private String negButton;

	private DialogInterface.OnClickListener listenerNegBtn;

	private DialogUtility() {
	}

	public static DialogUtility getInstance() {
		if (instance == null) {
			instance = new DialogUtility();
		}
		return instance;
	}

	/**
	 * OK runs the caller's listener, Cancel only cancels the dialog. The parameter shadows the
	 * listenerPosBtn field, so the field keeps its previous value.
	 */
	public AlertDialog getNoSiteDataAlert(Context context,
			DialogInterface.OnClickListener listenerPosBtn) {
		title = context.getString(R.string.alertviewNoSiteDataTitle);
		msg = context.getString(R.string.alertviewNoSiteDataMessage);
		listenerNegBtn = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		posButton = context.getString(R.string.btnOk);
		negButton = context.getString(R.string.cancel);
		return getAlert(context, title, msg, posButton, listenerPosBtn,
				negButton, listenerNegBtn);
	}

	public AlertDialog getPurgedSiteAlert(Context context,
			DialogInterface.OnClickListener listenerPosBtn) {
		title = context.getString(R.string.alertviewPurgedSiteTitle);
		msg = context.getString(R.string.alertviewPurgedSiteMessage);
		listenerNegBtn = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		posButton = context.getString(R.string.btnOk);
		negButton = context.getString(R.string.cancel);
		return getAlert(context, title, msg, posButton, listenerPosBtn,
				negButton, listenerNegBtn);
	}

	/**
	 * Title only: msg is passed as null, and the Cancel listener is a local variable, so the msg
	 * and listenerNegBtn fields stay untouched.
	 */
	public AlertDialog getSiteLockedAlert(Context context,
			DialogInterface.OnClickListener listenerPosBtn) {
		title = context.getString(R.string.alertviewSiteLockedTitle);
		DialogInterface.OnClickListener listenerNegButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		posButton = context.getString(R.string.btnOk);
		negButton = context.getString(R.string.cancel);
		return getAlert(context, title, null, posButton, listenerPosBtn,
				negButton, listenerNegButton);
	}

	/**
	 * Only an OK button: the null negative label and listener make getAlert skip the second
	 * button.
	 */
	public AlertDialog getWrongPinAlert(Context context,
			DialogInterface.OnClickListener listenerPosBtn) {
		title = context.getString(R.string.alertviewWrongPinTitle);
		msg = context.getString(R.string.alertviewWrongPinMessage);
		posButton = context.getString(R.string.btnOk);
		return getAlert(context, title, msg, posButton, listenerPosBtn, null,
				null);
	}

	/**
	 * No title; OK cancels this alert and then opens PinEditorActivity with the boolean extra
	 * "type parent screen" set to false. context is final because the click listener captures it.
	 */
	public AlertDialog getExpiredPinAlert(final Context context) {
		msg = context.getString(R.string.alertviewExpiredPinTitle);
		listenerPosBtn = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				Intent changePinIntent = new Intent(context,
						PinEditorActivity.class);
				changePinIntent.putExtra("type parent screen", false);
				context.startActivity(changePinIntent);
			}
		};
		posButton = context.getString(R.string.btnOk);
		AlertDialog alertDialog = getAlert(context, null, msg, posButton,
				listenerPosBtn, null, null);
		// swallow the back key so the user has to go through the PIN change
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning true consumes the back key; every other key returns false and gets
				// normal handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {

					return true;
				}
				return false;
			}
		});
		return alertDialog;
	}

	/**
	 * Uses the posListener parameter directly, so only the msg and posButton fields change.
	 */
	public AlertDialog getChangePinForSiteAlert(Context context,
			DialogInterface.OnClickListener posListener) {
		msg = context.getString(R.string.alertviewChangePinForCurrentSiteMessage);
		posButton = context.getString(R.string.btnOk);
		return getAlert(context, null, msg, posButton, posListener, null, null);
	}

	/**
	 * OK only cancels the alert; the next two builders follow the same pattern with other texts.
	 */
	public AlertDialog getChangePinSameAsLoginPinAlert(Context context) {
		title = context.getString(R.string.alertviewChangePinSameAsLoginPinTitle);
		msg = context.getString(R.string.alertviewChangePinSameAsLoginPinMessage);
		listenerPosBtn = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		posButton = context.getString(R.string.btnOk);
		return getAlert(context, title, msg, posButton, listenerPosBtn, null,
				null);
	}

	public AlertDialog getChangePinProhibitedPinAlert(Context context) {
		title = context.getString(R.string.alertviewChangePinProhibitedPinTitle);
		msg = context.getString(R.string.alertviewChangePinProhibitedPinMessage);
		listenerPosBtn = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		posButton = context.getString(R.string.btnOk);
		return getAlert(context, title, msg, posButton, listenerPosBtn, null,
				null);
	}

	public AlertDialog getPinIsSubstringOfLoginAlert(Context context) {
		title = context.getString(R.string.alertviewPinIsSubstringOfLoginTitle);
		msg = context.getString(R.string.alertviewPinIsSubstringOfLoginMessage);
		listenerPosBtn = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		posButton = context.getString(R.string.btnOk);
		return getAlert(context, title, msg, posButton, listenerPosBtn, null,
				null);
	}

	public AlertDialog getSitePurgedAlert(Context context,
			DialogInterface.OnClickListener listenerPosBtn) {
		msg = context.getString(R.string.alertviewSitePurgedDataMessage);
		posButton = context.getString(R.string.btnOk);
		return getAlert(context, null, msg, posButton, listenerPosBtn, null,
				null);
	}

	/**
	 * Adds a title or message only when it is non-null and non-empty, and a button only when both
	 * its label and its listener are non-null. A label "OK" with a null listener adds no button,
	 * and since cancelling is turned off below, such a dialog gives the user no way to close it.
	 */
	public AlertDialog getAlert(Context context, String title, String msg,
			String posBtn, DialogInterface.OnClickListener posListener,
			String negBtn, DialogInterface.OnClickListener negListener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		if (title != null && title.length() > 0) {
			alertBuilder.setTitle(title);
		}
		if (msg != null && msg.length() > 0) {
			alertBuilder.setMessage(msg);
		}
		if (posBtn != null && posListener != null) {
			alertBuilder.setPositiveButton(posBtn, posListener);
		}
		if (negBtn != null && negListener != null) {
			alertBuilder.setNegativeButton(negBtn, negListener);
		}
		// setCancelable(false) stops the back key and setCanceledOnTouchOutside(false) stops
		// outside touches from closing the dialog, so only a button or code can end it.
		AlertDialog alert = alertBuilder.create();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		return alert;
	}

	/**
	 * One button, labelled with the cancel string but placed in the positive slot, runs the
	 * caller's listener.
	 */
	public AlertDialog getAlertSendSettings(final Context context, DialogInterface.OnClickListener listenerPosBtn) {
		title = context.getString(R.string.Beaming);
		msg = context.getString(R.string.beamingSend);
		posButton = context.getString(R.string.cancel);
		return getAlert(context,title,msg,posButton,listenerPosBtn,null,null);
	}
	
	
	/**
	 * Built on the builder directly instead of through getAlert, so this list dialog stays
	 * cancelable; tapping an item calls siteSelectedListener with that item's index and closes the
	 * dialog.
	 */
	public AlertDialog getAlertBeamingChooseSite(final Context context, DialogInterface.OnClickListener listenerPosBtn, CharSequence[] items, DialogInterface.OnClickListener siteSelectedListener) {
		title = context.getString(R.string.chooseDevice);
		posButton = context.getString(R.string.cancel);
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(title);
		alertBuilder.setItems(items, siteSelectedListener);
		alertBuilder.setPositiveButton(posButton, listenerPosBtn); 
		return alertBuilder.create();
	}

	public AlertDialog getAlertBeamingWaiting(final Context context, DialogInterface.OnClickListener listenerPosBtn, String siteName) {
		// Title is the waitingForSite text, a space, then siteName; a text "Waiting for" with site
		// "Lab" gives "Waiting for Lab".
		title = context.getString(R.string.waitingForSite) +" "+siteName;
		msg = context.getString(R.string.ellipsis);
		posButton = context.getString(R.string.cancel);
		return getAlert(context, title, msg, posButton, listenerPosBtn, null, null);
	}
	
	public AlertDialog getAlertBeamingReceived(final Context context, DialogInterface.OnClickListener listenerPosBtn, String siteName){
		// Message puts siteName first, then a space and the siteReceived text; there is no title.
		msg = siteName+ " "+ context.getString(R.string.siteReceived);
		posButton = context.getString(R.string.btnOk);
		// Stores the parameter in the field and passes the field on, so the same listener is used
		// either way.
		this.listenerPosBtn = listenerPosBtn;
		return getAlert(context, null, msg, posButton, this.listenerPosBtn, null, null);
	}
	
	public AlertDialog getAlertBeamingError(final Context context){
		msg = context.getString(R.string.beaming_error);
		title = context.getString(R.string.warning_title);
		posButton = context.getString(R.string.btnOk);
		// dismiss closes without firing an OnCancelListener, unlike the cancel used by several
		// other builders.
		listenerPosBtn = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		};
		return getAlert(context, title, msg, posButton, listenerPosBtn, null, null);
	}
	
	/**
	 * Not routed through getAlert, so this ProgressDialog keeps its default cancelable behaviour;
	 * its single button runs the given listener.
	 */
	public ProgressDialog getAlertBeamingLookingDev(Context context, DialogInterface.OnClickListener listener){
		final ProgressDialog dlg = new ProgressDialog(context);
		posButton = context.getString(R.string.cancel);
		msg = context.getString(R.string.lookingDevice);
		dlg.setButton(ProgressDialog.BUTTON_POSITIVE, posButton, listener);
		dlg.setMessage(msg); 
		return dlg;
	}
	
	public AlertDialog getAlertBTNotSupported(final Context context){
		msg = context.getString(R.string.bt_not_support);
		title = context.getString(R.string.warning_title);
		posButton = context.getString(R.string.btnOk);
		listenerPosBtn = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		
		return getAlert(context, title, msg, posButton, listenerPosBtn, null, null);
		
	}
	
	public AlertDialog getAlertSiteExist(final Context context){
		title = context.getString(R.string.warning_title);
		msg = context.getString(R.string.site_exists_error);
		posButton = context.getString(R.string.btnOk);
		listenerPosBtn = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		
		return getAlert(context, title, msg, posButton, listenerPosBtn, null, null);
		
	}
	
	/**
	 * OK runs the caller's listener; the btnNo button only dismisses.
	 */
	public AlertDialog getSiteReceivedDialog(Context context, DialogInterface.OnClickListener listener) {
		title = context.getString(R.string.alertReceivedSiteTitle);
		msg = context.getString(R.string.alertviewEmptyFieldMessage);
		posButton = context.getString(R.string.btnOk);
		negButton = context.getString(R.string.btnNo);
		listenerNegBtn = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
			}
		};
		return getAlert(context, title, msg, posButton, listener, negButton, listenerNegBtn);
	}
	
	/**
	 * Title only, no message. Accept dismisses and then shows discardConnectionAlert; Cancel only
	 * dismisses.
	 */
	public AlertDialog getClientConnectedError(final Context context){
		title = context.getString(R.string.client_connected_err);
		posButton = context.getString(R.string.accept_text);
		negButton = context.getString(R.string.cancel);
		listenerNegBtn = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		
		
		listenerPosBtn = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Runs at click time and overwrites the shared fields, which does not affect this
				// dialog because it is already built.
				discardConnectionAlert(context).show();
			}
		};
		
		return getAlert(context, title, null, posButton, listenerPosBtn, negButton, listenerNegBtn);
		
	}
	
	/**
	 * Follow-up for the Accept path above; its single OK button only dismisses it.
	 */
	private AlertDialog discardConnectionAlert(Context context){
		title = context.getString(R.string.warning_title);
		msg = context.getString(R.string.discard_conn_err);
		posButton = context.getString(R.string.btnOk);
		listenerPosBtn = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		return getAlert(context, title, msg, posButton, listenerPosBtn, null, null);
	}

}
