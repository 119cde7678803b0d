/*
 * Record of an opened screen kept on the screen stack, so that returning to it can restore its
 * file, its tabs and its list's scroll position.
 */
package com.selririx.mvf;

import com.selririx.mvf.parser.beans.view.tab;

import java.util.ArrayList;

/**
 * A screen kept on the stack of opened screens: its file, its tabs and the first visible row of
 * its list.
 */
public class ScreenObject {

	private String fileName;
	private ArrayList<tab> tabsList;
	/**
	 * Stays -1 until a position is stored.
	 */
	private int lastListPosition = -1;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public ArrayList<tab> getTabsList() {
		return tabsList;
	}

	public void setTabsList(ArrayList<tab> tabsList) {
		this.tabsList = tabsList;
	}

	public int getLastListPosition() {
		return lastListPosition;
	}

	public void setLastListPosition(int lastListPosition) {
		this.lastListPosition = lastListPosition;
	}
}
