/*
 * Renders as a file URL for the active site's directory, looked up through the site DAO on every
 * call; the argument text is not used, and doFuction returns null.
 */
package com.selririx.jmustache;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.FunctionValue;
import com.selririx.cxn.CxnApplication;
import com.selririx.cxn.app.db.SiteStaticDAO;

public class CxnPathToSiteMVXML extends FunctionValue {

	public String getValue(Context ctx) {
		SiteStaticDAO dao = SiteStaticDAO.getInstance(CxnApplication
				.getContext());
		String siteName = dao.getActiveSiteName();

		return "file://"+dao.getSiteDirPath(siteName) + "/";
	}

	@Override
	protected String doFuction(StringBuffer value) {
		return null;
	}

}
