/*
 * Defines a callback for sync progress: integer codes tell handleEvent what kind of message it
 * gets, and sendInfo passes a service connection along with a Bundle of data.
 */
package com.selririx.cxn.sync;

import android.content.ServiceConnection;
import android.os.Bundle;

public interface SyncListner {
	int START_DIALOG = 1;
	int STOP_DIALOG = 2;
	int SHOW_ERROR_MESSAGE = 3;
	int SYNC_SUCCSESFUL = 4;
	int SYNC_SERTIFICATE = 5;
	int SYNC_AUTO_CANCEL =6;
	/**
	 * Error codes start at 10, which keeps them apart from the status codes 1 to 6.
	 */
	int NOT_TRUSTED_CERTIFICATE_ERR = 10;
	int UNRESOLVED_HOST_ERR = 11;
	int UPDATE_EXCEPTION_ERR = 12;
	int CONNECTION_ERR = 13;
	int INTERNET_ERR = 14;
	int FILE_ERR = 15;
	int CONNECTION_TIME_OUT_ERR = 16;	
	String MESSAGE = "message";
	String MESSAGE_TYPE = "messageType";
	String UNBIND_SERVICE = "unbindService";
	String SHOW_MESSAGE = "showMessage";

	public void sendInfo(ServiceConnection con, Bundle data);	
	public void handleEvent(int messageType, String message);

}
