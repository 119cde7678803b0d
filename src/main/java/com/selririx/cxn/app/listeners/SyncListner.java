/*
 * Callback for synchronization progress that also carries shared constants: numeric codes, String
 * key names, sendInfo taking a ServiceConnection with a Bundle, and loadingFinished.
 */
package com.selririx.cxn.app.listeners;

import android.content.ServiceConnection;
import android.os.Bundle;

/**
 * Listener notified about synchronization progress and errors
 *
 */
public interface SyncListner extends Listener {
	/**
	 * START_DIALOG and STOP_DIALOG hold the same values, 1 and 2, as Listener.WAIT_DLG_START and
	 * WAIT_DLG_STOP.
	 */
	int START_DIALOG = 1;
	int SHOW_ERROR_MESSAGE = 3;
	int STOP_DIALOG = 2;
	int SYNC_SUCCSESFUL = 4;
	int SYNC_SERTIFICATE = 5;
	int SYNC_AUTO_CANCEL = 6;
	int SERVER_ERRORS = 400;
	int NOT_TRUSTED_CERTIFICATE_ERR = 10;
	int UNRESOLVED_HOST_ERR = 11;
	int UPDATE_EXCEPTION_ERR = 12;
	int CONNECTION_ERR = 13;
	int INTERNET_ERR = 14;
	int FILE_ERR = 15;
	int CONNECTION_TIME_OUT_ERR = 16;
	int TIME_OUT_EXEPTION = 17;
	int FORBIDDEN_ERROR = 18;
	int OLD_SITE_DATA=19; 
	public String SHOW_MESSAGE = "showMessage";
	public String MESSAGE = "message";
	public String MESSAGE_TYPE = "messageType";
	public String UNBIND_SERVICE = "unbindService";
	public void sendInfo(ServiceConnection connection, Bundle bundle);
	public void loadingFinished();
	
	
}
