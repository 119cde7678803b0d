/*
 * Holds the constants shared by the Bluetooth transfer code. These are the service name and UUID
 * string that the listening and connecting sides must agree on, the connection states
 * DataTransferer moves through, and request and handler message codes. It also holds error
 * arguments and the keys of the site settings map that gets sent.
 */
package com.selririx.cxn.beaming;

/**
 * Application constants class
 */
public class BluetoothConst {

	public final static String DEVICE_NAME = "CXN";
	/**
	 * Parsed with UUID.fromString when DataTransferer is built and used for both the server record
	 * and the client socket, so both peers must carry the same string.
	 */
	public final static String UUID = "1febef94-b157-42e3-a7d4-43d59d77eff1";

	// DataTransferer reached according states during work
	public final static int STATE_NONE = 7;
	public final static int STATE_LISTEN = 8;
	public final static int STATE_CONNECTING = 9;
	public final static int STATE_CONNECTED = 10;

	public final static int DISCOVERABLE_TIME = 60;

	public final static int REQUESTED_ENABLE_DISCOVERABLE = 1;
	public final static int REQUESTED_DEVICE_CHOOSE = 2;

	public final static int RECEIVE_DATA = 4;
	public final static int BLUETOOTH_TURN_ON = 1000;

	// error cods
	public final static int BLUETOOTH_NOT_SUPPORTED = 0;
	public final static int IO_EXCEPTION = 1;
	public final static int CLASS_NOT_FOUND_EX = 2;
	public final static int BLUETOOTH_DISABLED = 3;
	/**
	 * Sent as the what of handler messages, with an arg1 such as IO_EXCEPTION giving the cause.
	 */
	public final static int CONNECTION_ERROR = 100;
	public final static int CLIENT_ALLREADY_CONNECTED = 103;

	// DataTransferer commands
	public final static int MODE_RECEIVE = 101;
	public final static int MODE_TRANSMIT = 102;
	public final static int MESSAGE_SEND = 5;
	public final static int MESSAGE_RECEIVED = 6;

	public final static String ENPTY_STRING = "";
	public final static String SITE_CODE = "site_code";
	public final static String PUBLIC_KEY = "public_key";
	public final static String NAME_DIVIDER = ":";
	/**
	 * Put under SITE_CODE when a transmitting side has accepted more than one connection.
	 */
	public final static String MULTIPLE_CONNECTION_ERR = "multiple_connection";
	public final static String IN_SITE = "URL_private";
	public final static String OUT_SITE = "URL_public";
	public final static String SITE_RECEIVED = "received";
	public final static int SITE_NAME_START_POS = 3;
}
