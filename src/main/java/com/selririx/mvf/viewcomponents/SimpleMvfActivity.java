/*
 * The contract between the screens and the hosting activity. It covers display size and screen
 * type, the tab menu, new parsers, access to site files, and one stack of ScreenObjects.
 */
package com.selririx.mvf.viewcomponents;

import android.content.Context;
import android.content.Intent;

import com.selririx.mvf.ScreenObject;
import com.selririx.mvf.parser.Parser;
import com.selririx.mvf.parser.beans.view.tab;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * The activity that shows mvf screens: it gives the screens their space and files, and keeps
 * the stack of opened screens.
 */
public interface SimpleMvfActivity {

	/** Called when a screen has drawn all its elements. */
	void drawFinished();

	void hideKeyboard();

	void changeContentView(int idContentView, int idRoot, int screenType);

	int getScreenType();

	int getDisplayWidth();

	int getDisplayHeight();

	/**
	 * Receives tab beans, whose getText and getImage render their templates each time they are
	 * called.
	 */
	void addNewMenuItem(ArrayList<tab> item);

	void invalidateMenu();

	Parser getNewParser();

	/** The path of a file of the site, or null. */
	String getFile(String name);

	/** Opens the file of a file URI, or null when there is no such file. */
	InputStream getResource(String path, Context context) throws IOException, URISyntaxException;

	/**
	 * popScreen, pushScreen and peekScreen work on the single stack of opened screens that
	 * stackSize counts.
	 */
	ScreenObject popScreen();

	void pushScreen(ScreenObject screenObject);

	ScreenObject peekScreen();

	int stackSize();

	ScreenObject getScreenObject();

	void updateScreenInfo(ScreenObject screenObj);

	/** The intent that opens a screen of this activity. */
	Intent getStartIntent();

	void clearActivityStack();
}
