/*
 * Applied as a post-condition command, it broadcasts a main-action intent whose type is a fixed
 * content string, leaving any receivers of that broadcast to react.
 */
package com.selririx.cxn.parser.command;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.beans.PostConditionCommand;
import com.selririx.mvf.parser.beans.command.BaseCommand;

public class cxnLogout extends BaseCommand implements
		PostConditionCommand {

	@Override
	public void applyTo(View viewToApply, Activity activity,
			Screen parentScreen) {
		
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setType("content://kill");
		activity.sendBroadcast(intent);
		
	}

}
