/*
 * Lets the code that creates a WebView hand it to the element and read it back later.
 */
package com.selririx.mvf.parser.beans.view;

import android.webkit.WebView;

/**
 * An element that holds the web view its content draws into.
 */
public interface IWebViewElement {

	void setWebView(WebView webView);

	WebView getWebView();

	/** Called when the web view finished loading a page. */
	void applyOnDidLoad();
}
