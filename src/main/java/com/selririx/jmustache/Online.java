/*
 * Reports network connectivity as "1" or "0", computed fresh from the system connectivity service
 * each time doFuction runs; the argument is ignored.
 */
package com.selririx.jmustache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.caldavik.jmustache.FunctionValue;
import com.selririx.cxn.CxnApplication;

public class Online extends FunctionValue
{

    @Override
    protected String doFuction( StringBuffer value )
    {
        ConnectivityManager cm = (ConnectivityManager) CxnApplication
                .getContext()
                .getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network counts as offline, while a network that is still connecting counts
        // as online.
        boolean isConnected = activeNetwork != null
                && activeNetwork.isConnectedOrConnecting();
        return isConnected ? "1" : "0";
    }
}
