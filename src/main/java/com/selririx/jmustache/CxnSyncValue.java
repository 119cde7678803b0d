/*
 * Renders the sync module's static flag as the quoted literal '1' or '0', with the quotes included
 * in the returned string.
 */
package com.selririx.jmustache;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.FunctionValue;
import com.selririx.cxn.sync.SyncModule;

public class CxnSyncValue extends FunctionValue {

    @Override
    protected String doFuction(StringBuffer value) {
	return null;
    }

    @Override
    public String getValue(Context ctx) {
	return SyncModule.isSync ? "'1'" : "'0'";
    }

}
