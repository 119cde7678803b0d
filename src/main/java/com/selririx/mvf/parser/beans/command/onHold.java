/*
 * Does on a long press what onClick does on a click. applyTo only installs a long-click listener;
 * each long press notifies this class's own listeners and applies the nested commands to the same
 * view. The default action, keyboard hiding and sub-commands are not involved.
 */
package com.selririx.mvf.parser.beans.command;

import android.app.Activity;
import android.view.View;

import com.selririx.mvf.Event;
import com.selririx.mvf.Listener;
import com.selririx.mvf.parser.Command;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.beans.PostConditionCommand;

import java.util.ArrayList;
import java.util.List;

public class onHold extends BaseCommand implements PostConditionCommand, Event {
	
	private List<Listener> listeners = new ArrayList<Listener>();
	
	@Override
	public void addListener(Listener listener) {
		if( !listeners.contains(listener) ){
			listeners.add(listener);
		}
	}

	@Override
	public void applyTo(final View viewToApply, final Activity activity, 
			final Screen parentScreen) {
		
		if( activity instanceof Listener){
			addListener((Listener) activity);
		}

		viewToApply.setOnLongClickListener(

				new View.OnLongClickListener(){
					
					@Override
					public boolean onLongClick(View view) {
						
						notifyListeners();
						
						for( Command subCommand: getCommands()){
							try {
								subCommand.applyTo(viewToApply, activity, parentScreen);
							} catch (Exception e) {							
								throw new RuntimeException(e);
							}
						}
						// Returning true consumes the long press, so the view does not also
						// deliver a click for it.
						return true;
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
		for( Listener listener:listeners ){
			listener.handleEvent();
		}
	}

	@Override
	public void removeListener(Listener listener) {
		listeners.remove(listener);			
	}

}
