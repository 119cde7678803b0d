package com.selririx.jmustache;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.FunctionValue;
import com.selririx.cxn.CxnApplication;
import com.selririx.cxn.app.db.SiteStaticDAO;

public class CxnPathToSiteMVXML extends FunctionValue {

	public String getValue(Context ctx) {
		SiteStaticDAO sd = SiteStaticDAO.getInstance(CxnApplication
				.getContext());
		String sn = sd.getActiveSiteName();
		String sitePath = sd.getSiteDirPath(sn);

		return "file://"+sd.getSiteDirPath(sn) + "/";
	}

	@Override
	protected String doFuction(StringBuffer value) {
		return null;
	}

}
