/*
 * Runs the element's rendered content as JavaScript in the parent's WebView, after the base
 * applyTo has notified listeners and applied nested commands. Loading a URL with the javascript:
 * prefix makes the WebView evaluate the text instead of navigating.
 */
package com.selririx.mvf.parser.beans.command;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.beans.PostConditionCommand;
import com.selririx.mvf.parser.beans.view.IWebViewElement;

import java.io.IOException;

public class executeJavaScript extends BaseCommand implements PostConditionCommand {

	
	private final String URL_JS_PREFIX = "javascript:";

	@Override
	public void applyTo(View viewToApply, Activity activity, Screen parentScreen) throws MustacheException, IOException {
		super.applyTo(viewToApply, activity, parentScreen);
				
		String script = getContent(parentScreen);
		
		WebView webView = null;
		
		if( getParent() instanceof IWebViewElement){
			webView =  ((IWebViewElement)getParent()).getWebView();
		}
		
		// Nothing runs when the parent is not an IWebViewElement or gives no WebView.
		if( webView != null){
			webView.loadUrl(URL_JS_PREFIX + script);			
		}
		
	}


}
