/*
 * Walks the user through changing the active site's PIN in three entries: the current PIN, the new
 * PIN, then the new PIN again. The site comes from SiteStaticDAO's active site name looked up in
 * SiteDynamicDAO. Both DAOs and curSite must be set before the layout and listeners are built. A
 * TextWatcher does all the work: it acts only when the field holds exactly the site's PIN length,
 * and pinEntryStep picks what that text means. Each rejection clears the field and shows a dialog,
 * and a matching confirmation saves the PIN and closes the screen.
 */
package com.selririx.cxn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selririx.cxn.app.NixCRC32;
import com.selririx.cxn.app.db.SiteDynamicDAO;
import com.selririx.cxn.app.db.SiteStaticDAO;
import com.selririx.cxn.app.pojo.Site;
import com.selririx.cxn.app.utility.DialogUtility;

import java.util.HashSet;
import java.util.Set;

public class PinEditorActivity extends Activity{
	/**
	 * Extras key for a boolean telling whether PINScreenActivity should be started again after a
	 * successful change.
	 */
	public static final String TYPE_PARENT_SCREEN = "type parent screen";
	private boolean isParentScreenDynamic; 
	private EditText etrPIN;
	private TextView txvTitle;
	private Button btnCancel;
	private Site curSite;
	private String screenFileName;
	private String newPIN;
	/**
	 * 0 expects the current PIN, 1 the new PIN and 2 its repeat. The step only moves forward, so a
	 * wrong confirmation keeps the user at step 2 until the entries match or they cancel.
	 */
	private int pinEntryStep = 0;
	private SiteDynamicDAO dynamicDAO;
	private SiteStaticDAO staticDAO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		staticDAO = SiteStaticDAO.getInstance(this);
		dynamicDAO = SiteDynamicDAO.getInstance(this);
		// curSite must be loaded before setContentView, because isPinReset picks which layout is
		// shown.
		initCurSite();
		if (curSite.isPinReset()) {
			setContentView(R.layout.pin_default_editor);
		} else {
			setContentView(R.layout.pin_editor);
		}
		initControls();	
		addListeners();
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			// Without extras both fields keep their defaults, so no PINScreenActivity is started
			// after saving.
			isParentScreenDynamic = bundle.getBoolean(TYPE_PARENT_SCREEN);
			screenFileName = bundle.getString("prev screen");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the static flag on PINScreenActivity each time this screen becomes visible.
		PINScreenActivity.isPinReseted = false;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}	

	// ----------------------------------------------------------
	// Initialization Methods
	// ----------------------------------------------------------
	private void initControls(){
		btnCancel = (Button)findViewById(R.id.btnPinEtrStng);
		etrPIN = (EditText)findViewById(R.id.etrPinEdtrPIN);
		txvTitle = (TextView)findViewById(R.id.lblPinEdtrEnter);
	}
	private void initCurSite(){
		String nameSelectedSite = staticDAO.getActiveSiteName();
		curSite = dynamicDAO.getSite(nameSelectedSite);
	}
	private void addListeners(){
		etrPIN.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String txt = etrPIN.getText().toString();
				int pinLen = curSite.getPinLength();
				// Partial input is ignored; with a PIN length of 4, the checks run only once the
				// fourth character is typed. Setting the text to "" inside this callback calls
				// afterTextChanged again, which does nothing because the length no longer matches.
				if (txt!=null && txt.length() == pinLen) {
					if(pinEntryStep==0 && dynamicDAO.isPinRight(curSite,txt)){
						txvTitle.setText(getString(R.string.enterNewPIN));
						etrPIN.setText("");
						pinEntryStep += 1;
					}
					else if(pinEntryStep==0){
						checkPIN(txt);
					}
					else if(pinEntryStep==1){
						// The new PIN is checked against the prohibited list, then for at least
						// two distinct characters, then against the current PIN. The first check
						// that fails shows its dialog, and the step stays at 1.
						if(dynamicDAO.isProhobotedPinsEnabled() && isPinProhibited(txt)){
							etrPIN.setText("");
							DialogUtility.getInstance().
							getAlert(PinEditorActivity.this, getString(R.string.pin_error_title), 
									getString(R.string.pin_prohibit_pin_error), 
									getString(R.string.btnOk), new DialogClickListener(), null, null).show();
						}
						else if(dynamicDAO.isNewPinWithoutRepeating() && !isPinNotRepeatings(txt)){
							etrPIN.setText("");
							DialogUtility.getInstance().
							getAlert(PinEditorActivity.this, getString(R.string.pin_error_title), 
									getString(R.string.pin_repeating_error_msg), 
									getString(R.string.btnOk), new DialogClickListener(), null, null).show();
						}else if(isPinSame(txt)){
							etrPIN.setText("");
							DialogUtility.getInstance().
							getAlert(PinEditorActivity.this, getString(R.string.pin_the_same_error), 
									getString(R.string.pin_the_same_msg), 
									getString(R.string.btnOk), new DialogClickListener(), null, null).show();
						}
						else {
							// newPIN is held only in memory until the confirmation matches.
							newPIN = txt;
							txvTitle.setText(getString(R.string.re_enterNewPIN));
							etrPIN.setText("");
							pinEntryStep += 1;
						}
					}
					else if(pinEntryStep==2 && txt.compareTo(newPIN) == 0){
						// The PIN is saved before any navigation. finish runs in both cases, so
						// this screen leaves the back stack.
						dynamicDAO.changePin(curSite, newPIN);
						if(isParentScreenDynamic){
							Intent intentPinScreen = new Intent(PinEditorActivity.this,PINScreenActivity.class);
							intentPinScreen.putExtra("prev screen", screenFileName);
							startActivity(intentPinScreen);					
						}
						finish();				
					}
					else if(pinEntryStep==2 && txt.compareTo(newPIN) != 0){
						// A mismatch clears the field but keeps newPIN and the step, so the user
						// retries only the confirmation.
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(PinEditorActivity.this);
						alertBuilder.setTitle(getString(R.string.alertviewWrongPinTitle));
						alertBuilder.setMessage(getString(R.string.alertviewWrongPinMessage));
						DialogInterface.OnClickListener listenerPosBtn = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						};
						alertBuilder.setPositiveButton(getString(R.string.btnOk), listenerPosBtn);
						AlertDialog alert = alertBuilder.create();
						alert.show();
						etrPIN.setText("");
					}
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Shows the wrong-PIN dialog when isPinRight rejects the entry. The other two branches depend
	 * on the site's reuse and login-as-PIN flags. They compare the stored pin hash with the CRC32
	 * of the entry, or of the site code, XORed with the CRC32 of the public key and truncated to
	 * int.
	 */
	private void checkPIN(String newPin){
		final int hashNewPin = (int) (NixCRC32.getCRC32(newPin) ^ NixCRC32.getCRC32(curSite.getPublicKey()));
		final int hashNameCurSite = (int) (NixCRC32.getCRC32(curSite.getSiteCode()) ^ NixCRC32.getCRC32(curSite.getPublicKey()));
		if (!dynamicDAO.isPinRight(curSite,newPin)) {
			etrPIN.setText("");
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.alertviewWrongPinMessage))
			.setPositiveButton(this.getString(R.string.btnOk),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.setTitle(this.getString(R.string.alertviewWrongPinTitle));
			alert.show();
		} else if (curSite.isProhibitPinReuse() && curSite.getPinHash() == hashNewPin) {
			etrPIN.setText("");
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this)
			.setMessage(getString(R.string.alertviewChangePinSamePinMessage))
			.setPositiveButton(this.getString(R.string.btnOk),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.setTitle(this.getString(R.string.alertviewChangePinSamePinTitle));
			alert.show();
		} else if (curSite.isProhibitLoginSameasPin() && curSite.getPinHash() == hashNameCurSite) {
			etrPIN.setText("");
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this)
			.setMessage(getString(R.string.alertviewChangePinSamePinMessage))
			.setPositiveButton(this.getString(R.string.btnOk),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.setTitle(R.string.alertviewChangePinSameAsLoginPinTitle);
			alert.show();

		} 
	}
	
	/**
	 * True only when the DAO's reuse-prohibition setting is on and the entry, hashed with the same
	 * CRC32 XOR public-key scheme as checkPIN, equals the site's stored pin hash.
	 */
	private boolean isPinSame(String newPin){
		final int newPinHash = (int) (NixCRC32.getCRC32(newPin) ^ NixCRC32.getCRC32(curSite.getPublicKey()));
		if(dynamicDAO.isPinReuseProhibited() && curSite.getPinHash() == newPinHash ){
			return true;
		}
		return false;
	}
	/**
	 * Returns true when the PIN has at least two distinct characters. For example, "1111" gives a
	 * set of size 1 and returns false, while "1121" gives 2 and returns true. An empty string also
	 * returns false.
	 */
	private boolean isPinNotRepeatings(String pin){
		HashSet<Character> buffer = new HashSet<Character>();
			for(int i=0; i<pin.length(); i++){
				buffer.add(pin.charAt(i));
			}
			if(buffer.size()>=2){
				return true;
			} else {
				return false;
			}
		}
		
	/**
	 * Exact string membership, so "0000" is rejected only if that exact string is in the DAO's
	 * set.
	 */
	private boolean isPinProhibited(String pin){
		Set<String> prohPins = dynamicDAO.getProhibitedPins();
			if(prohPins.contains(pin)){
				return true;
			}else{
				return false;
			}
		}
	
	/**
	 * Used by the step 1 error dialogs; it only dismisses the dialog and leaves the step
	 * unchanged.
	 */
	private class DialogClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
}
