/*
 * Holds string keys and flags used across the app, plus the element names that Parser routes to
 * the custom CommandElementHandler.
 */
package com.selririx.cxn.parser;

public class Constants {
    public static final String SHUT_DOWN_FLAG = "shut_down";
    public static final String APP_CRASH = "app_crash";
    public static final String LIST_VIEW_POS = "listViewAttr";
    public static final String LAST_VIEW_POS = "lastViewPos";
    public static final String CXN_IS_SYNC = "cxnIsSync";
    public static final String CXN_START_SYNC = "cxnStartSync";
    public static final String CXN_DECRYPT = "cxnDecrypt";
    public static final String CXN_CANCEL_SYNC = "cxnCancelSync";
    public static final String CXN_ENCRYPT = "cxnEncrypt";
    public static final String CXN_LOGOUT = "cxnLogout";

    public static final String FILTER_VALUE = "com.selririx.cxn.MVXMLActivity";
    public static final String MESSAGE_INFO = "message_info";

    /**
     * Each name is mapped in Parser to one shared CommandElementHandler; CXN_ENCRYPT, CXN_DECRYPT
     * and CXN_IS_SYNC are not in the list.
     */
    public static final String[] CUSTOM_COMMAND_TYPES =  { CXN_LOGOUT,	CXN_START_SYNC, CXN_CANCEL_SYNC };
}
