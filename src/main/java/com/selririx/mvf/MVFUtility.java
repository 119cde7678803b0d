/*
 * Loads screen definitions using a shared parser held by a lazily created single instance.
 * applyToRootView saves the given name in default preferences, maps it through getFile when the
 * activity is a SimpleMvfActivity, and fetches the XML through the database manager. It then
 * parses the XML into a screen, records the screen's file, and applies it to the root view group.
 * A static helper reads a stream into one string.
 */
package com.selririx.mvf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;

import com.selririx.mvf.db.DBManager;
import com.selririx.mvf.parser.Parser;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.beans.screen.BaseScreen;
import com.selririx.mvf.viewcomponents.SimpleMvfActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MVFUtility {

	private static MVFUtility instance = null;
	private Parser myParser;

	private MVFUtility(Parser myParser) {
		this.myParser = myParser;
	}

	/**
	 * The first caller's parser is kept, and parsers passed in later calls are ignored.
	 */
	public static MVFUtility getInstance(Parser myParser) {
		if (instance == null) {
			instance = new MVFUtility(myParser);
		}
		return instance;

	}

	public static String getStringFromInputStream(InputStream in) {

		StringBuilder sb = new StringBuilder();
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(in));
			String line;
			// Lines are joined with no separator, so "a\nb" becomes "ab", and each line is also
			// logged at error level.
			while ((line = r.readLine()) != null) {
				Log.e("IOIOIO",""+line);
				sb.append(line);
			}

		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// A read error is thrown, not returned as the text read so far; closing the reader also
		// closes the stream.
		return sb.toString();
	}

	/**
	 * A null name, or a null stream from the database manager, returns the screen passed in
	 * unchanged.
	 */
	public Screen applyToRootView(String name, Activity context,
			Screen screen, ViewGroup vg) {
		// save name
		if (name != null) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("Name", name); // Storing string
			editor.commit();

			if (context instanceof SimpleMvfActivity) {
				name = ((SimpleMvfActivity) context).getFile(name);
			}

			InputStream stream = null;
			try {
				stream = DBManager.getInstance().getXMLFile(name, context);
				if (stream != null) {
					screen = this.myParser.parse(stream);
					((BaseScreen) screen).setFile(new File(name));
					screen.applyToRootView(context, vg);
				}

			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}

		}
		return screen;
	}
}
