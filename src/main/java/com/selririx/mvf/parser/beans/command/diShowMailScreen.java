/*
 * Opens the system chooser for a send intent of type message/rfc822. The address comes from the
 * email attribute, rendered as a mustache template against the command's context. Listeners and
 * nested commands run first, through the base applyTo.
 */
package com.selririx.mvf.parser.beans.command;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.parser.MustacheTemplateEngine;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.beans.PostConditionCommand;

import java.io.IOException;

public class diShowMailScreen extends BaseCommand implements PostConditionCommand{

	public static final String EMAIL_ATR = "email";
		
	private String email;

	private final String[] attributArray =  new String[]{ EMAIL_ATR};
	
	/**
	 * Built once on the first applyTo and reused; each run overwrites its EXTRA_EMAIL with the
	 * newly rendered address.
	 */
	private Intent intent;
	
	private final String TYPE_INTENT = "message/rfc822";

	@Override
	public void applyTo(View viewToApply, Activity activity, Screen parentScreen) throws MustacheException, IOException {
		super.applyTo(viewToApply, activity, parentScreen);
		initializeObjects( activity, parentScreen );
		
		// Without an email attribute the intent is still started, only with no recipient set.
		if(email != null) {
			String toEmail;
			try {
				toEmail = MustacheTemplateEngine.getInstance().render(email, getContext(parentScreen));
			} catch (Exception e) {			
				throw new RuntimeException( e );
			}
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { toEmail });
		}
		
		if( intent != null){
			activity.startActivity(Intent.createChooser(intent, "")); 
		}
	}

	private void initializeObjects(Activity activity, Screen parentScreen) {
		
		if(intent == null){
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType(TYPE_INTENT);
			intent.putExtra(Intent.EXTRA_SUBJECT, "");
			intent.putExtra(Intent.EXTRA_TEXT, "");
		}		
	}


	public Intent getStartIntent() {
		return intent;
	}

	@Override
	protected String[] setAttributeArray() {
		return attributArray;
	}


}
