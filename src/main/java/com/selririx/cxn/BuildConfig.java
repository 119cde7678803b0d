package com.selririx.cxn;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
