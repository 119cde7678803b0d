/*
 * Re-runs nested commands whenever the text of its parent Editable changes. applyTo stores the
 * view, activity and screen, then attaches one TextWatcher to the parent. After each change the
 * watcher notifies listeners, reinitializes the parent's data and applies every nested command
 * with the stored arguments.
 */
package com.selririx.mvf.parser.beans.command;

import android.app.Activity;
import android.text.TextWatcher;
import android.view.View;

import com.selririx.mvf.Event;
import com.selririx.mvf.Listener;
import com.selririx.mvf.parser.Command;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.beans.PostConditionCommand;
import com.selririx.mvf.parser.beans.view.BaseView;
import com.selririx.mvf.parser.beans.view.Editable;

import java.util.ArrayList;
import java.util.List;

public class onShouldReplaceString extends BaseCommand implements PostConditionCommand, Event{
	
	private TextWatcherImpl textWatcher;
	
	/**
	 * Kept from the latest applyTo so the watcher, which only gets the changed text, can call the
	 * nested commands later.
	 */
	private View viewToApply;
	
	private Activity activity;
	
	private Screen parentScreen;

	private List<Listener> listeners = new ArrayList<Listener>();
	
	@Override
	public void addListener(Listener listener) {
		if( !listeners.contains(listener) ){
			listeners.add(listener);
		}		
	}

	@Override
	public void applyTo(View viewToApply, Activity activity, Screen parentScreen) {
		
		this.viewToApply = viewToApply;
		this.activity = activity;
		this.parentScreen = parentScreen;
		
		if( activity instanceof Listener){
			addListener( (Listener)activity );
		}
		
		if( getParent() instanceof Editable){
			// The watcher is created once and removed before it is added again, so repeated
			// applyTo calls reuse a single watcher instance instead of creating new ones.
			if( textWatcher == null )
				textWatcher = new TextWatcherImpl();
			((Editable)getParent()).removeTextChangedListener(textWatcher);
			((Editable)getParent()).addTextChangeListner(textWatcher);
		}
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
	
	private class TextWatcherImpl implements TextWatcher{

		@Override
		public void afterTextChanged(android.text.Editable editable) {
			// Runs synchronously after every change, so each keystroke runs all nested commands;
			// onTextChanged delays this work instead.
			notifyListeners();
			if( getParent() instanceof BaseView){
				((BaseView)getParent()).initializeElementData(parentScreen);
			}
			for( Command command: getCommands() ){
				try {
					command.applyTo(viewToApply, activity, parentScreen);
				} catch ( Exception e ) {
					throw new RuntimeException(e);
				}
			}						
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		
	}
}
