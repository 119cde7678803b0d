/*
 * Takes onClick's type but replaces its click behaviour. Each click only notifies this class's own
 * listeners and applies nested commands, without the default click action, keyboard hiding,
 * sub-commands or parent-button notification. Its listener list hides onClick's, so listeners
 * count only when registered through this class's methods.
 */
package com.selririx.mvf.parser.beans.command;

import android.app.Activity;
import android.view.View;

import com.selririx.mvf.Event;
import com.selririx.mvf.Listener;
import com.selririx.mvf.parser.Command;
import com.selririx.mvf.parser.Screen;

import java.util.ArrayList;
import java.util.List;

public class onIndexChanged extends onClick implements Event {

	private List<Listener> listeners = new ArrayList<Listener>();
	
			
	@Override
	public void addListener(Listener listener){
		// Null listeners are rejected here, unlike in onClick.
		if( listener != null)
			if( !listeners.contains(listener)){
				listeners.add(listener);
			}
	}
	
	@Override
	public void applyTo(final View viewToApply, final Activity activity, final Screen parentScreen) {
		
		if( activity instanceof Listener){
			addListener((Listener)activity);
		}
		viewToApply.setOnClickListener(
				new View.OnClickListener(){

					@Override
					public void onClick( View view ) {					
						notifyListeners();
						for( Command subCommand: getCommands()){
							try {
								subCommand.applyTo(viewToApply, activity, parentScreen);
							} catch (Exception e) {							
								throw new RuntimeException(e);
							}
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
		for( Listener listner: listeners ){
			listner.handleEvent();
		}		
	}

	@Override
	public void removeListener(Listener listener) {
		listeners.remove(listener);		
	}
	
}
