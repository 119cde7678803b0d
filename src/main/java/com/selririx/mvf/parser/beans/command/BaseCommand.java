/*
 * Base for commands built from screen elements. It collects nested commands, sub-views and data
 * sets, and applyTo runs a command by notifying its listeners first and then applying each nested
 * command, in order, to the same view. An Activity passed to applyTo that implements Listener is
 * registered afterwards, so it is notified only from the next run on. A mustache Context set
 * through setContext is joined with the inherited context when templates are rendered.
 */
package com.selririx.mvf.parser.beans.command;

import android.app.Activity;
import android.view.View;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.Event;
import com.selririx.mvf.Listener;
import com.selririx.mvf.parser.Command;
import com.selririx.mvf.parser.DataSet;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.ScreenElement;
import com.selririx.mvf.parser.beans.BaseScreenElement;
import com.selririx.mvf.parser.beans.view.BaseView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseCommand extends BaseScreenElement implements Command, Cloneable, CommandListner, Event {


	private com.caldavik.jmustache.Context ctx;
		
	/**
	 * addListener rejects nulls and duplicates, so each listener is notified once per event.
	 */
	private List<Listener> listeners = new ArrayList<Listener>();
					
	@Override
	public void addListener(Listener listener){
		if( listener != null){
			if( !listeners.contains(listener))
				listeners.add(listener);
		}
	}

	// type: 2 - command, 1 - view, 0 - data set
	@Override
	public void addScreenElement( String name, ScreenElement object, int type) {
		if( 2 == type){
			getCommands().add( (Command)object );				
		}
		else if( 1 == type){
			getSubViews().add( (BaseView)object );
		}
		else if( type == 0){
			// A data set under a command goes up to the parent when that parent is also a command,
			// so it lands in the nearest enclosing element that is not a command; types other than
			// 0, 1 or 2 are ignored.
			if( getParent() instanceof Command){ // command in command or view
				getParent().addScreenElement(name,  object, type);
			}
			else{ // view in view 
				super.getLocalDataSet().put( name, (DataSet)object );
			}
		}
	}	
	
	@Override
 	public void addSubCommand(ISubCommand subCommand) {
		
	}

	@Override
	public void applyTo(View viewToApply, Activity activity, Screen parentScreen) throws MustacheException, IOException {
		
		notifyListeners();
		
	
		for( Command command: getCommands() ){
			command.applyTo(viewToApply, activity, parentScreen);
		}
		
		if( activity instanceof Listener){
			addListener((Listener)activity);
		}
	}
	
	public List<Listener> getCommandListenersList() {
		return listeners;
	}


	@Override
	public Context getContext(Screen parentScreen) throws MustacheException, IOException {
		// When setContext was called, that context is joined with the inherited one; otherwise the
		// inherited context is returned as is.
		if( ctx != null ){
			return ctx.join( super.getContext(parentScreen)) ; 
		}
		else{
			return super.getContext(parentScreen);
		}
	}

	@Override
	public ScreenElement getParentView() {	
		return getParent();
	}

	@Override
	public void invalidateSize(Activity parentActivity) {
		for( com.selririx.mvf.parser.View view: getSubViews()){
			view.invalidateSize(parentActivity);
		}		
	}
	
	@Override
	protected String[] setAttributeArray() {		
		return null;
	}

	@Override
	public void notifyListeners() {
		for( Listener listner:listeners ){
			listner.handleEvent();
		}
	}
	
	@Override
	public void removeListener(Listener listener) {
		if( listener != null ){
			listeners.remove(listener);
		}
	}
	
	public void setContext(com.caldavik.jmustache.Context ctx) {
		this.ctx = ctx;
	}

}
