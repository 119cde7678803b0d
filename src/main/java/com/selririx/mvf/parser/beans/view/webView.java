package com.selririx.mvf.parser.beans.view;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.selririx.mvf.parser.Command;
import com.selririx.mvf.parser.Screen;

/**
 * The frame of a web page: its htmlContent draws the page into the web view it hands here.
 */
public class webView extends BaseView implements IWebViewElement {

	private RelativeLayout layout;
	private WebView webView;

	@Override
	protected View createView(Activity activity, Screen screen) {
		layout = new RelativeLayout(activity);
		initViewContent(activity, screen);
		return layout;
	}

	@Override
	public void initViewContent(Activity activity, Screen screen) {
		setViewSize(activity, layout);
	}

	@Override
	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	@Override
	public WebView getWebView() {
		return webView;
	}

	@Override
	public void applyOnDidLoad() {
	}

	/** The command that a link to host runs instead of loading, or null to load the link. */
	public Command getScreenRequest(String host) {
		return null;
	}

	@Override
	protected String[] setAttributeArray() {
		return null;
	}
}
