/*
 * Collects its child commands while the screen file is parsed. screenRequest children go into a
 * map keyed by id, and other type 2 children go into a list run after each page load. All
 * remaining children go to the base class. The WebView is set from outside, and the load commands
 * run with the activity and screen kept by createView.
 */
package com.selririx.mvf.parser.beans.view;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.selririx.mvf.parser.Command;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.ScreenElement;
import com.selririx.mvf.parser.beans.BaseScreenElement;
import com.selririx.mvf.parser.beans.command.screenRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The frame of a web page: its htmlContent draws the page into the web view it hands here. A link
 * to the host named by the id of one of its screenRequest elements runs that request; its other
 * commands (executeJavaScript...) run each time the page has loaded, not when it is drawn.
 */
public class webView extends BaseView implements IWebViewElement {

	private RelativeLayout layout;
	private WebView webView;
	private Activity activity;
	private Screen screen;
	/**
	 * Keyed by the element id, which is the host a link must name. A second request with the same
	 * id replaces the first.
	 */
	private HashMap<String, Command> screenRequests = new HashMap<String, Command>();
	/**
	 * Kept in file order, which is the order applyOnDidLoad runs them in.
	 */
	private List<Command> onDidLoad = new ArrayList<Command>();

	@Override
	public void addScreenElement(String name, ScreenElement object, int type) {
		// Checked first, so a screen request never lands in the load list.
		if (object instanceof screenRequest) {
			screenRequests.put(name, (Command) object);
		} else if (type == 2) {
			onDidLoad.add((Command) object);
		} else {
			super.addScreenElement(name, object, type);
		}
	}

	@Override
	protected View createView(Activity activity, Screen screen) {
		this.activity = activity;
		this.screen = screen;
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
		for (Command command : onDidLoad) {
			// Uses the web view given to setWebView and the activity and screen from createView. A
			// failure stops the remaining commands and is rethrown unchecked.
			try {
				command.applyTo(webView, activity, screen);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The commands held for links and page loads read their data sets again too. */
	@Override
	public void resetDataSets() {
		super.resetDataSets();
		for (Command command : screenRequests.values()) {
			((BaseScreenElement) command).resetDataSets();
		}
		for (Command command : onDidLoad) {
			((BaseScreenElement) command).resetDataSets();
		}
	}

	/** The command that a link to host runs instead of loading, or null to load the link. */
	public Command getScreenRequest(String host) {
		return screenRequests.get(host);
	}

	@Override
	protected String[] setAttributeArray() {
		return null;
	}
}
