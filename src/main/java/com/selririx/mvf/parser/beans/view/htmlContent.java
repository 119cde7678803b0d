/*
 * Shows an HTML view element in an Android WebView. initViewContent renders the content and the
 * base URL through mustache and inserts the current year. It then maps the URL onto the app's
 * assets and posts a short delayed task. That task makes edits for some content, wraps phone
 * numbers in tel: links and loads the page. The inner WebViewClient routes link taps: a host that
 * the parent webView maps to a command runs that command with the query parameters, tel: and
 * mailto: open Android activities, and an encoded URL is reloaded decoded. The parent is cast to
 * IWebViewElement, which is handed the WebView and told when each page finishes.
 */
package com.selririx.mvf.parser.beans.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.MapContext;
import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.R;
import com.selririx.mvf.parser.Command;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.beans.command.BaseCommand;
import com.selririx.mvf.parser.beans.screen.BaseScreen;
import com.selririx.mvf.utility.Utility;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class htmlContent extends BaseView {
	public static final String STYLE_ATR = "style";

	public static final String FLEX_HEIGHT_ATTR = "flexibleHeight";
	public static final String FLEX_WIDTH_ATTR = "flexibleWidth";
	public static final String HTML_CONTENT_ATR = "htmlContent";
	public static final String BASE_URL_ATR = "baseURL";
	private final String REQUEST_URL = "url";
	private final String ASSETS = "file:///android_asset/";

	private final int DELAY_MILIS = 100;
	private final String SPACE_REPLACEMENT = "%20";
	private final String ONE_SPACE = " ";

	/**
	 * Matches an optional leading digit and hyphen before a 3-3-4 digit group, so both
	 * "123-456-7890" and "1-123-456-7890" are found.
	 */
	private static final String TEMPLATE = "(\\d-)?\\d{3}-\\d{3}-\\d{4}";
	private static final Pattern pattern = Pattern
			.compile(TEMPLATE, Pattern.CASE_INSENSITIVE);

	/**
	 * Static, so every instance shares them; initViewContent loads them and showError reads them,
	 * so they stay null until some instance has been initialised.
	 */
	private static String NO_PHONE;
	private static String NO_SIM;
	private static String TITLE;

	private final String[] attributArray = { STYLE_ATR, FLEX_HEIGHT_ATTR,
			FLEX_WIDTH_ATTR, HTML_CONTENT_ATR, BASE_URL_ATR };

	private String webViewContent;
	private String baseURL;
	private WebView webView;
	private Screen parentScreen;

	// Drops line 106 and wraps lines 192..624 in a scrollable div.
	private String changeWebViewContent(String content) {

		// Indexes here are zero-based parts of the split. Every kept part gets a newline appended,
		// so the result always ends with "\n".
		String[] linearray = content.split("\n");
		content = "";
		for (int i = 0; i < linearray.length; i++) {

			if (i != 106) {
				if (i == 191) {
					content += linearray[i] + "\n" + " <div style=\"overflow:scroll;\"> "
							+ "\n";
				} else if (i == 625) {
					content += " </div> " + "\n" + linearray[i] + "\n";

				} else {
					content += linearray[i] + "\n";
				}
			}
		}
		return content;
	}

	// Enlarges the value on line 11 from 13 to 35.
	private String changeWebViewContentTextSize(String content) {

		String[] linearray = content.split("\n");
		content = "";
		for (int i = 0; i < linearray.length; i++) {
			if(i==11){
			// String.replace changes every "13" on that line, not only the first: "font-size:13px;
			// width:130" becomes "font-size:35px; width:350".
			content += linearray[i].replace("13", "35") + "\n";
			}else{
				content += linearray[i]+"\n" ;
			}
		}
		return content;
	}

	/**
	 * The SIM check comes first, so a device with no SIM and no phone radio gets the no-SIM
	 * message. If neither case holds, the dialog has only the title and the OK button.
	 */
	public void showError(int phoneType, int simState, Activity activity) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				activity);
		alertDialogBuilder.setTitle(TITLE);

		if (simState == TelephonyManager.SIM_STATE_ABSENT) {
			alertDialogBuilder.setMessage(NO_SIM);
		} else if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
			alertDialogBuilder.setMessage(NO_PHONE);
		}

		alertDialogBuilder.setPositiveButton(activity.getString(R.string.ok),
				null);

		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	private class MyWebViewClient extends WebViewClient {

		private Screen screen;
		Activity activity;

		public MyWebViewClient(Screen screen, Activity activity) {
			this.screen = screen;
			this.activity = activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				// The tapped URL goes into the screen context under "url" before any routing, so
				// it is recorded even for links that are handled later.
				parentScreen.getContext().addValue(REQUEST_URL, url);

				// Routing applies only when the parent is a webView element; for any other parent
				// the method falls through and returns false, so the WebView loads the URL itself.
				if (getParent() instanceof webView) {
					Command command = ((webView) getParent())
							.getScreenRequest(Uri.parse(url).getHost());

					if (command != null) {
						List<NameValuePair> list = URLEncodedUtils.parse(
								URI.create(url), "UTF-8");
						Context context = new MapContext();

						for (NameValuePair nameValuePair : list) {
							context.addValue(nameValuePair.getName(),
									nameValuePair.getValue());
						}

						((BaseCommand) command).setContext(context);

						try {
							// Here webView is the outer WebView field, not the parent element.
							command.applyTo(webView, activity, screen);

							return true;
						} catch (Exception e) {

							throw new RuntimeException(e);
						}

					} else {
						if (url.startsWith("tel:")) {

							// tel: links show why calls are impossible, or else open the dialer.
							if (Utility.PHONE_TYPE == TelephonyManager.PHONE_TYPE_NONE
									|| Utility.SIM_STATE == TelephonyManager.SIM_STATE_ABSENT) {
								// show error
								if (activity != null) {
									// The method returns true even when activity is null, so the
									// WebView never tries to load a tel: URL itself.
									showError(Utility.PHONE_TYPE,
											Utility.SIM_STATE, activity);
								}

								return true;
							}
							activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
							return true;
						} else if (url.startsWith("mailto:")) {
							// load native view to compose email
							Intent emailIntent = new Intent(
									Intent.ACTION_VIEW, Uri.parse(url));
							activity.startActivity(emailIntent);
							return true;

						}

						// "page%20two.html" decodes to "page two.html"; because it differs, the
						// decoded form is loaded and true stops the original load. A URL that
						// decodes to itself returns false and loads normally.
						String decodedUrl = URLDecoder.decode(url);

						if (!url.equals(decodedUrl)) {
							webView.loadUrl(decodedUrl);
							return true;
						}

						return false;
					}
				}
			} catch (MustacheException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

			return false;

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			((IWebViewElement) getParent()).applyOnDidLoad();

			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			// On API levels above 5, a failing URL with a fragment is retried without it:
			// "page.html#top" reloads as "page.html".
			if (failingUrl.contains("#")
					&& Integer.parseInt(Build.VERSION.SDK) > 5) {

				failingUrl = failingUrl.split("#")[0];

				view.loadUrl(failingUrl);

				try {
					Thread.sleep(400);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}

		}
	}

	@Override
	protected View createView(Activity activity, Screen parentScreen) {
		// The WebView must exist before initViewContent runs, because that method configures it.
		// If rendering fails, the error is logged and the WebView is returned unloaded.
		webView = new WebView(activity);

		try {
			initViewContent(activity, parentScreen);
		} catch (MustacheException e) {
			Log.e("htmlContent", "Error durring initViewContent()", e);
		} catch (IOException e) {
			Log.e("htmlContent", "Error durring initViewContent()", e);
		}

		return webView;
	}

	@Override
	@SuppressLint("NewApi")
	public void initViewContent(final Activity activity, Screen parentScreen)
			throws MustacheException, IOException {

		this.parentScreen = parentScreen;
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		webView.getSettings().setJavaScriptEnabled(true);

		((IWebViewElement) getParent()).setWebView(webView);

		Utility.getPhoneState(activity);
		// These strings must be loaded before any tel: link can reach showError.
		NO_PHONE = activity.getResources().getString(R.string.no_phone_mes);
		NO_SIM = activity.getResources().getString(R.string.no_sim_mes);
		TITLE = activity.getResources().getString(R.string.title_mes);

		webViewContent = getContent();

		if (webViewContent != null) {
			webViewContent = getMustacheTemplateEngineResult(webViewContent,
					getContext(parentScreen));
		}
		// Runs after mustache rendering, so the token is replaced in the final text. The commas
		// match literally in the regex. No content shows an empty page.
		webViewContent=updateCurrentYear(webViewContent != null ? webViewContent : "");

		String url = baseURL;
		if (url != null) {
			url = getMustacheTemplateEngineResult(url, getContext(parentScreen));
		}

		// "localhost" maps to the APK asset folder, an empty URL becomes the asset root, and each
		// space becomes %20. No URL stays null.
		final String checkedUrl = url == null ? null : checkUrl(url.replaceAll("localhost", "/android_asset/"))
				.replaceAll(ONE_SPACE, SPACE_REPLACEMENT);

		// The cast requires the parent screen to be a BaseScreen.
		webView.setWebViewClient(new MyWebViewClient((BaseScreen) parentScreen,
				activity));

		webView.getSettings().setUseWideViewPort(true);

		webView.requestFocus(View.FOCUS_DOWN);
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, android.view.MotionEvent event) {
				// Returning false still lets the WebView handle the event for scrolling and taps;
				// the listener only adds the focus request on down and up.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}

				return false;
			}
		});

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		// The preference is read once here; the delayed task compares the captured value.
		final String fileName = prefs.getString("Name", null);
		webView.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {

					// The scroll wrap runs before the text-size edit. It only changes lines from
					// index 106 on, so line index 11 is the same line for both edits.
					if (webViewContent.contains("scroll(e)")) {
						webViewContent = changeWebViewContent(webViewContent);

					}
					if("patient_result_detail.mvxml".equals(fileName)){
						webViewContent=changeWebViewContentTextSize(webViewContent);
					}
					
					// makeLinks runs last, on the final text. A null checkedUrl is passed through
					// as the base URL. Any failure is rethrown on the UI thread.
					webView.loadDataWithBaseURL(checkedUrl, makeLinks(webViewContent),
							"text/html", "UTF-8", "");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, DELAY_MILIS);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.getSettings().setBuiltInZoomControls(true);
	}

	/**
	 * For a match "123-456-7890" this gives <a href="tel:123-456-7890">123-456-7890</a>.
	 */
	private static String getReplacement(Matcher matcher, int i) {
		return "<a href=\"tel:" + matcher.group(i) + "\">" + matcher.group(i)
				+ "</a>";
	}

	final String mimetype = "text/html";
	final String encoding = "UTF-8";

	/**
	 * The pattern has one capture group, so the inner loop runs once per match. Every number
	 * becomes a link.
	 */
	private String makeLinks(String text) {
		// appendReplacement copies the text between the previous match and this one, then the
		// anchor; appendTail adds whatever follows the last match. Text with no matches is
		// returned unchanged.
		StringBuffer stringBuffer = new StringBuffer();
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			for (int i = 0; i < matcher.groupCount(); i++) {
				matcher.appendReplacement(stringBuffer,
						getReplacement(matcher, i));
			}
		}

		matcher.appendTail(stringBuffer);
		return stringBuffer.toString();
	}

	@Override
	public void invalidateSize(Activity activity) {

		Utility utility = new Utility(activity);

		// Sizing and position go to Utility, together with the flexible-size map and the "html"
		// kind.
		utility.setViewSize(activity, this, getParent(), webView, width,
				height, x, y, getFlexibleMap(), needSizeToFit, "html", false);

	}

	@Override
	protected String[] setAttributeArray() {

		return attributArray;
	}

	private String checkUrl(String url) {

		// Runs after "localhost" has been replaced, so only a base URL that renders to exactly ""
		// becomes the asset root.
		if ("".equals(url)) {
			url = ASSETS;
		}

		return url;
	}
	
	
	final static String TOKEN_CURRENT_YEAR=",,CURRENT_YEAR,,";
	String updateCurrentYear(String htmlcontent){
		   Calendar calendar=Calendar.getInstance();
		   String currentYear=String.valueOf(calendar.get(Calendar.YEAR));
		   htmlcontent=htmlcontent.replaceAll(TOKEN_CURRENT_YEAR,currentYear);
		   return htmlcontent;
	}

}
