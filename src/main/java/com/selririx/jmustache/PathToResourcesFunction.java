/*
 * Renders the constant field from getValue, while doFuction returns null without reading its
 * argument text.
 */
package com.selririx.jmustache;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.FunctionValue;

public class PathToResourcesFunction extends FunctionValue {
	private final String PATH_TO_TESOURCE = "";

	@Override
	public String getValue(Context ctx) {
		return this.PATH_TO_TESOURCE;
	}

	@Override
	protected String doFuction(StringBuffer value) {
		return null;
	}



}
