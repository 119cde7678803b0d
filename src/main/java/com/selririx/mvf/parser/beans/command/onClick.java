/*
 * Turns a view's click into a command run. applyTo only installs a click listener; each click then
 * runs the default click action, notifies listeners, hides the soft keyboard, applies nested
 * commands and sub-commands, and finally notifies a parent button. Listeners are kept in this
 * class's own list, apart from BaseCommand's.
 */
package com.selririx.mvf.parser.beans.command;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.selririx.mvf.Event;
import com.selririx.mvf.Listener;
import com.selririx.mvf.parser.Command;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.beans.PostConditionCommand;
import com.selririx.mvf.parser.beans.view.button;

import java.util.ArrayList;
import java.util.List;

public class onClick extends BaseCommand implements PostConditionCommand, Event {
	
	private List<ISubCommand> subCommandList = new ArrayList<ISubCommand>();
	
	private List<Listener> listeners = new ArrayList<Listener>();
	
	
	@Override
	public void addListener(Listener listener) {
		if( !listeners.contains(listener) ){
			listeners.add(listener);
		}
		
	}
	
	
	@Override
	public void addSubCommand(ISubCommand subCommand) {
		subCommandList.add(subCommand);
	}	

	
	
	/**
	 * Unlike the base applyTo, nothing is notified or applied here; all work waits for the click.
	 */
	@Override
	public void applyTo(final View viewToApply, final Activity activity, 
			final Screen parentScreen)  {
		
		if( activity instanceof Listener){
			addListener((Listener) activity);
		}
				
		viewToApply.setOnClickListener(

				new View.OnClickListener(){

					@Override
					public void onClick(View view) {
						defaultClickAction();
						// With no activity, listener notification and keyboard hiding are skipped.
						if( activity != null ){
							notifyListeners();
							// hide the soft keyboard of the focused view
							View v = activity.getCurrentFocus();
							if( v != null ){
								((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE))
								.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
							}							
						}
						for( Command subCommand: getCommands()){
							try {
								subCommand.applyTo(viewToApply, activity, parentScreen);
								// Every sub-command runs after each nested command, so two nested
								// commands and one sub-command run that sub-command twice, and
								// with no nested commands the sub-commands never run.
								for( ISubCommand submitSubCommand: subCommandList ){
									submitSubCommand.applySubCommand();
								}
							} catch (Exception e) {							
								// Exceptions are wrapped because the click callback cannot throw
								// checked ones.
								throw new RuntimeException(e);
							}
						}						
						if( getParent() instanceof button){
							((Listener) getParent()).handleEvent();
						}
					}				
				}
		);
	}

	@Override
	public List<Listener> getCommandListenersList() {
		return listeners;
	}

	@Override
	public void notifyListeners() {
		for( Listener listner:listeners ){
			listner.handleEvent();
		}		
	}

	@Override
	public void removeListener(Listener listener) {
		listeners.remove(listener);		
	}
	
}
