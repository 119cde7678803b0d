/*
 * Runs nested commands once the text of a TextView has stopped changing for a delay taken from the
 * parent BaseView. On every change the TextWatcher cancels any pending SearchTask and posts a new
 * one, so only the last change within the delay leads to a run. SearchTask then notifies
 * listeners, reinitializes the parent's data and applies nested commands with the arguments stored
 * by the latest applyTo.
 */
package com.selririx.mvf.parser.beans.command;

import android.app.Activity;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.selririx.mvf.Event;
import com.selririx.mvf.Listener;
import com.selririx.mvf.parser.Command;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.beans.ITextChangeListner;
import com.selririx.mvf.parser.beans.PostConditionCommand;
import com.selririx.mvf.parser.beans.view.BaseView;

import java.util.ArrayList;
import java.util.List;

public class onTextChanged extends BaseCommand implements PostConditionCommand, Event, ITextChangeListner{
	
	private TextWatcherImpl textWatcher;
	
	private View viewToApply;
	
	private Activity activity;
	
	private Screen parentScreen;
		
	private SearchTask searchTask;
	
	/**
	 * Created with the object, so tasks run on the looper of the thread that constructed this
	 * command.
	 */
	private Handler handler = new Handler();
		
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
		
		if( viewToApply instanceof TextView){
			// One watcher is created and reused; removing it before adding keeps repeated applyTo
			// calls from registering it twice on the TextView.
			if( textWatcher == null )
				textWatcher = new TextWatcherImpl();
			((TextView)viewToApply).removeTextChangedListener(textWatcher);
			((TextView)viewToApply).addTextChangedListener(textWatcher);
		}
	}
	
	@Override
	public List<Listener> getCommandListenersList() {
		return listeners;
	}
	
	/**
	 * Returns null until applyTo has run on a TextView.
	 */
	@Override
	public TextWatcher getTextChangeListner() {
		return textWatcher;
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

		// restarts the delayed search on every change
		@Override
		public void afterTextChanged(Editable s) {
			// With a 300 ms delay, typing three letters 100 ms apart cancels the first two tasks
			// and runs only the third, 300 ms after the last letter.
			if( searchTask != null )
				handler.removeCallbacks(searchTask);
			searchTask = new SearchTask();
			
			// When the parent is not a BaseView no task is posted, so nested commands never run.
			if( getParent() instanceof BaseView){
				Long delay=((BaseView)getParent()).getOnTextChangeDelay();
				handler.postDelayed(searchTask, delay);
			}
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		
	}
	
	private class SearchTask implements Runnable{

		@Override
		public void run() {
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
		
	}

	

	
}
