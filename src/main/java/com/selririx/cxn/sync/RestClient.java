/*
 * Makes the HTTP calls of one sync. execute builds a URL-encoded form from the site's credentials,
 * posts it to the site URL plus the request's path, and turns HTTP and network failures into
 * numeric error codes carried as exception messages. On success it saves the body to a file, runs
 * it as SQL on the site database, or returns it as text. setCancel may be called from another
 * thread to stop the running call.
 */
package com.selririx.cxn.sync;

import android.content.Context;
import android.util.Log;

import com.selririx.cxn.app.db.SiteDynamicDAO;
import com.selririx.cxn.app.listeners.SyncListner;
import com.selririx.cxn.app.pojo.Site;
import com.selririx.mvf.db.DBManager;
import com.selririx.mvf.db.IDataBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

/**
 * Talks to the site's server over HTTP. Every request is a POST of form parameters (user, password,
 * key, session and the request's own) to the site URL plus the request's path. A failure leaves
 * execute as an exception whose message is the error code that Messenger.showErrorMessage shows.
 */
public class RestClient {

	/**
	 * These values index PATHS, so the constants and the array must stay in the same order.
	 */
	public static final int requestMvxml = 0;
	public static final int requestHandleSync = 1;
	public static final int requestStatus = 2;
	public static final int requestData = 3;
	private static final String[] PATHS = { "mvxml", "sync", "status", "data" };
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 60000;

	/**
	 * Static, so it is shared by every client and holds the status of whichever call finished
	 * last.
	 */
	private static int responseCode;
	private Site site;
	private Context context;
	private String url;
	private SyncListner loadingListener;
	private String storeDir;
	private String storeFileName;
	/**
	 * Volatile because setCancel runs on a different thread from execute.
	 */
	private volatile boolean cancel;
	private volatile HttpURLConnection connection;

	private RestClient(Site site, Context context) {
		this.site = site;
		this.context = context;
	}

	/**
	 * A client for one sync of the site.
	 */
	public static RestClient getInstance(Site site, Context context) {
		// Always a new client, so each sync has its own cancel flag and connection.
		return new RestClient(site, context);
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setLoadingListener(SyncListner listener) {
		this.loadingListener = listener;
	}

	/**
	 * Where requestMvxml stores the downloaded file.
	 */
	public void setStorePath(String dir, String fileName) {
		this.storeDir = dir;
		this.storeFileName = fileName;
	}

	/**
	 * The HTTP status of the last answer.
	 */
	public static int getResponseCode() {
		return responseCode;
	}

	/**
	 * Stops the running request: the connection is dropped and a data script being run is rolled
	 * back.
	 */
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
		// Read once into a local, because execute's finally block may null the field at any
		// moment; with no running call, nothing is cancelled.
		HttpURLConnection running = connection;
		if (cancel && running != null) {
			DBManager.getInstance().getDataBase().cancelSync();
			running.disconnect();
		}
	}

	/**
	 * Sends the request and returns the server's text; requestMvxml returns the stored file's path
	 * and requestData, which runs the server's SQL script on the site database and then calls
	 * loadingFinished, returns null.
	 */
	public String execute(int request) throws Exception {
		// A cancelled client fails at once with the generic internet error code.
		if (cancel) {
			throw new Exception(String.valueOf(SyncListner.INTERNET_ERR));
		}
		StringBuilder form = new StringBuilder();
		add(form, "user", site.getUserName());
		add(form, "password", site.getPassword());
		add(form, "key", site.getPublicKey());
		add(form, "session", site.getSessionId());
		// Only the sync request also sends the versions, the platform and the queued messages.
		if (request == requestHandleSync) {
			FileManager fileManager = new FileManager(context, site);
			add(form, "app_version", fileManager.getAppVersion());
			add(form, "package_version", fileManager.getPackageVersion());
			add(form, "platform", fileManager.getPlatformID());
			add(form, "messages", SiteDynamicDAO.getInstance(context).getMessageQueue());
		}
		try {
			connection = (HttpURLConnection) new URL(url + (url.endsWith("/") ? "" : "/") + PATHS[request])
					.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			responseCode = connection.getResponseCode();
			Log.d("RestClient", PATHS[request] + ": " + responseCode);
			// These throw a plain Exception, not an IOException, so they pass the catch clauses
			// below unchanged; 403 becomes FORBIDDEN_ERROR, and any other status of 400 or more is
			// sent as its own number, such as "500".
			if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
				throw new Exception(String.valueOf(SyncListner.FORBIDDEN_ERROR));
			} else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new Exception(String.valueOf(responseCode));
			}
			InputStream in = connection.getInputStream();
			try {
				if (request == requestMvxml) {
					// storeDir and storeFileName must have been set; copy closes the file when it
					// is done.
					File file = new File(storeDir, storeFileName);
					copy(in, new FileOutputStream(file));
					return file.getAbsolutePath();
				} else if (request == requestData) {
					IDataBase db = DBManager.getInstance().getDataBase();
					db.open();
					db.execMultipleQueryByIO(in);
					// A cancel during the script or a database failure makes the whole call fail,
					// so loadingFinished runs only after a complete script; loadingListener must
					// be set before a data request.
					if (cancel || db.getDbError() != null) {
						throw new Exception(String.valueOf(SyncListner.INTERNET_ERR));
					}
					loadingListener.loadingFinished();
					return null;
				}
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				copy(in, text);
				return text.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (UnknownHostException e) {
			throw new Exception(String.valueOf(SyncListner.UNRESOLVED_HOST_ERR));
		} catch (MalformedURLException e) {
			throw new Exception(String.valueOf(SyncListner.UNRESOLVED_HOST_ERR));
		} catch (SocketTimeoutException e) {
			throw new Exception(String.valueOf(SyncListner.CONNECTION_TIME_OUT_ERR));
		} catch (ConnectException e) {
			throw new Exception(String.valueOf(SyncListner.CONNECTION_ERR));
		} catch (NoRouteToHostException e) {
			throw new Exception(String.valueOf(SyncListner.CONNECTION_ERR));
		} catch (SSLHandshakeException e) {
			throw new Exception(String.valueOf(SyncListner.NOT_TRUSTED_CERTIFICATE_ERR));
		} catch (IOException e) {
			throw new Exception(String.valueOf(SyncListner.INTERNET_ERR));
		} finally {
			// Disconnects and clears the field, so a later setCancel finds no connection.
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}
	}

	private static void add(StringBuilder form, String name, String value) throws IOException {
		// Null values are left out, and '&' goes only between pairs: user "a b" with a null
		// password gives "user=a+b".
		if (value != null) {
			form.append(form.length() == 0 ? "" : "&").append(name).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		}
	}

	/**
	 * Closes out but not in; the caller closes in.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int read;
		try {
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			out.close();
		}
	}
}
