/*
 * Runs a sync of the active site's data with a server as a bound Android service. A client gets
 * the instance through LocalBinder, calls setService, then doSync, which starts SyncTask on a
 * background thread. SyncTask downloads and unzips a package, asks the server to handle the sync,
 * then calls updateDB at once or polls the status every requestInterval ms with RequestTimerTask
 * until it completes. An auto-cancel Timer bounds the run and the static isSync flag marks a sync
 * in progress. Progress, errors and results go out as events to one static listener, and a failed
 * first attempt on the inside URL is retried against the outside URL.
 */
package com.selririx.cxn.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.selririx.cxn.PINScreenActivity;
import com.selririx.cxn.R;
import com.selririx.cxn.app.db.SiteDynamicDAO;
import com.selririx.cxn.app.db.SiteStaticDAO;
import com.selririx.cxn.app.listeners.Listener;
import com.selririx.cxn.app.pojo.Site;

import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class SyncModule extends Service implements com.selririx.cxn.app.listeners.Event,
        com.selririx.cxn.app.listeners.SyncListner
{
    /**
     * Static, so every instance shares one listener. The last one added wins, and removeListener
     * clears it when it is the one given.
     */
    private static com.selririx.cxn.app.listeners.SyncListner listner;
    /**
     * Answers are compared exactly, so a status poll must return "running" or "completed" with a
     * trailing newline to match, while "OK" is the expected reply to the handle-sync request.
     */
    private final String STATUS_RUNNING = "running\n";
    private final String STATUS_COMPLEATE = "completed\n";
    private final String STATUS_HANDLE_SYNC = "OK";
    private final long DEFAULT_TIME_PERIOD = 1800000; //30 min in milliseconds
    private final IBinder myBinder = new LocalBinder();
    /**
     * Set when an attempt in doInBackground throws something other than a NullPointerException,
     * and cleared after a successful attempt. onPostExecute uses it to choose the error path.
     */
    private boolean syncFail = false;
    long maxRequestsTime = 50000;
    /**
     * Delay between status polls in milliseconds. The first poll runs at once, then one every 5000
     * ms.
     */
    long requestInterval = 5000;
    
    private boolean cancel;
    private Site site;
    private Context context;
    private SiteDynamicDAO dynamicDAO;
    private FileManager fileManager;
    private RestClient restClient;
    private Timer autoCancelTimer;
    private Timer requestTimer;
    private SyncTask async;
    /**
     * Static and public, so it marks a running sync for all instances. doSync sets it, and the
     * success, failure, cancel, auto-cancel and old-data paths clear it.
     */
    public static boolean isSync = false;
    
    /**
     * Null until loadingFinished fills it from updateXml. doInBackground returns whatever it holds
     * when its loop ends, which can still be null if processing finishes later.
     */
    private String syncResult;
    /**
     * Last answer from loadDataFromServer's requests, read by AutoCanceler and
     * checkConditionsForError. The poller keeps its own copy in curentStatus.
     */
    private String status;
    
    /**
     * setService must have been called first, because fileManager is used here. The cancel flag and
     * the last result are cleared so an earlier doCancel or sync does not stop or end this run.
     */
    public void doSync() {
    	syncResult = null;
    	// Prepares the temp folder that the download and unzip steps write into.
    	fileManager.createTempDir();
    	fileManager.setCancel(false);
    	Log.d("SyncModule", "Event - sync begin");
    	makeEvent(START_DIALOG, "Syncro start.");
        isSync = true;
        async = new SyncTask();
        async.execute();
    }
    
    /**
     * Does nothing unless a sync is running. The file manager and REST client, once the task has
     * made one, are flagged before the task is cancelled.
     */
    public void doCancel(String message){
    	if(isSync){
	    	Log.d("SyncModule", "Event - sync stop");
	    	makeEvent(STOP_DIALOG, message);
	    	fileManager.setCancel(true);
	    	if (restClient != null) {
	    		restClient.setCancel(true);
	    	}
	        doCancelAsyncTask(null);
	        isSync = false;
    	}
    }
    
    /**
     * Must run before doSync or doCancel, since both use the FileManager built here. The site
     * given here is replaced in doInBackground by the DAO's active site.
     */
    public void setService(Site curSite, Context context){
    	this.site = curSite;
    	this.context = context;
    	dynamicDAO = SiteDynamicDAO.getInstance(context);
    	fileManager = new FileManager(context, curSite);
    }
    
    /**
     * Reads the timeout in seconds and converts it to ms. A stored 120 gives 120000 ms, while 0, a
     * negative value or a DAO exception gives the default of 1800000 ms.
     */
    private long getAutoCancelTime(){
    	long ret = DEFAULT_TIME_PERIOD;
    	try {
			int timeout = dynamicDAO.getSiteSyncTimeout();
			if(timeout > 0){
				ret = timeout * 1000;
			} else {
				Log.d("SyncModule", "Using default auto cancel period.");
			}
		} catch (Exception e) {
			Log.d("SyncModule", "Error during getting auto cancel time period.");
			Log.d("SyncModule", "Using default auto cancel period.");
		}
    	return ret;
    }
    
    /**
     * Stops the auto-cancel timer and the status polling.
     */
    private void stopTimers(){
        if(autoCancelTimer != null){
            autoCancelTimer.cancel();
            autoCancelTimer = null;
        }
        if(requestTimer != null){
            requestTimer.cancel();
            requestTimer = null;
        }
    }

    /**
     * Cancels the task, shows the error dialog with errorText and ends the sync, whose session id
     * is reset.
     */
    private void failSync(String cancelMessage, String errorText){
        doCancelAsyncTask(cancelMessage);
        Log.d("SyncModule", "Event - error message");
        makeEvent(SHOW_ERROR_MESSAGE, errorText);
        dynamicDAO.resetSessionId();
        isSync = false;
    }

    /**
     * Stops the auto-cancel timer and the status polling and cancels the task with interruption.
     * The UI and the sync's own threads both call it, one at a time, so neither sees the task
     * cleared halfway.
     */
    private synchronized void doCancelAsyncTask(String message){
    	cancel = true;
        stopTimers();
        if (async != null) {
            // cancel(true) interrupts the background thread if it is running. onCancelled later
            // cancels the poll task, which may call back into this method, and by then async is
            // already null.
            async.cancel(true);
            Log.d("SyncModule", "Canceling AsyncTask. isCanceled = " + async.isCancelled());
            async = null;
        }
    }
    
    private void updateDB() {
		// Downloads the processed data into the temp downloads folder with no fixed file name. The
		// module was set as the client's loading listener, and loadingFinished reads the outcome
		// from files. A failed request ends the sync with the INTERNET_ERR code as error text.
		restClient.setStorePath(fileManager.getTempDownloadsPath(), null);
		try {
			restClient.execute(RestClient.requestData);	
        } catch (Exception e) {
            failSync(e.getMessage(), String.valueOf(INTERNET_ERR));
        }
    }
	
	/**
	 * Only drops the reference and does not cancel the task, so a later doCancelAsyncTask can no
	 * longer stop it.
	 */
	public void removeAsync() {
	    async = null;
	}
	
    private String makeBadResponseCodeReport(int responseCode){
    	// For code 500 this gives the bad_response_code string followed by " 500.".
    	return getString(R.string.bad_response_code) + " " + responseCode + ".";
    }
    
    /**
     * Returned by onBind so a client in the same process can reach this instance and call
     * setService, doSync and doCancel directly.
     */
    public class LocalBinder extends Binder
    {
        public SyncModule getService()
        {
            return SyncModule.this;
        }
    }
    
    private class AutoCanceler extends TimerTask {
        @Override
        public void run() {
            // Looper.prepare throws if the thread already has a looper, so it is called only when
            // none exists.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // Checks the status field written by loadDataFromServer. Polling paths that reach
            // "completed" cancel this timer instead of relying on this check.
            if(!STATUS_COMPLEATE.equals(status)){
                restClient.setCancel(true);
                doCancelAsyncTask(getResources().getString(R.string.iSyncroAutoCancel));
                Log.d("SyncModule", "Event - sync auto cancel");
                makeEvent(SYNC_AUTO_CANCEL, getResources().getString(R.string.iSyncroAutoCancel));
                isSync = false;
            } else {
                Log.d("SyncModule", "Auto canceling don't used.");
            }
        }
    }
    
    private class RequestTimerTask extends TimerTask
    {
        /**
         * Latest answer from this poller, read by cancel() to decide the outcome. It is null if
         * the task is cancelled before its first poll, which leads to doCancelAsyncTask(null).
         */
        private String curentStatus;
        /**
         * Cancelling this poll task also decides what happens next. A "completed" answer goes on
         * to updateDB, and any other answer cancels the whole sync. Both run() and
         * SyncTask.onCancelled reach this code.
         */
        @Override
        public boolean cancel(){
            boolean ans = super.cancel();
            if(Looper.myLooper() == null){
                Looper.prepare();
            }
            if(STATUS_COMPLEATE.equals(curentStatus)){
                updateDB();
            } else {
                doCancelAsyncTask(curentStatus);
            }
            return ans;
        }
		@Override
		public void run() {
	        try {
				// Each poll runs on the requestTimer thread. If a request throws, the sync ends
				// with the exception message as error text and this poll stops.
				curentStatus = restClient.execute(RestClient.requestStatus); 
				Log.d("-------rs ","-"+curentStatus+"-");
			} catch (Exception e) {
				failSync(e.getMessage(), e.getMessage());
				return;
			}
			
            if (STATUS_COMPLEATE.equals(curentStatus)) {
                // stopTimers cancels the Timer, then this.cancel() sees "completed" and calls
                // updateDB from this timer thread.
                stopTimers();
                this.cancel();
            } else if (STATUS_RUNNING.equals(curentStatus)) {
                if (autoCancelTimer != null) {
                    // Another AutoCanceler is added to the same timer, due one timeout after this
                    // poll.
                    autoCancelTimer.schedule(new AutoCanceler(), getAutoCancelTime());
                }
            } else if(!STATUS_COMPLEATE.equals(curentStatus) && !STATUS_RUNNING.equals(curentStatus)){//Unhandleble
            	Log.d("SyncModule", "Wrong server answer. Aborting sync." + "Answer is " + curentStatus);
            	Log.d("SyncModule", "Wrong server answer. Aborting sync." +
            							"Response code " + RestClient.getResponseCode()); 
                if(autoCancelTimer != null){
                    autoCancelTimer.cancel();
                    autoCancelTimer = null;
                }
                // With an unknown answer, cancel() calls doCancelAsyncTask with that answer. The
                // runnable then shows the raw answer when the HTTP code is 200, or else a
                // bad-response-code report.
                this.cancel();
            	Runnable runnable = new Runnable(){
    				public void run() {
                    	if(RestClient.getResponseCode() == HttpURLConnection.HTTP_OK){
                    		doCancel(curentStatus);
                    	} else {
                    		doCancel(makeBadResponseCodeReport(RestClient.getResponseCode()));
                    	}
    				}
            	};
                // postAtFrontOfQueue runs the runnable on the handler's thread ahead of any
                // message already queued there.
                PINScreenActivity.dialogHandler.postAtFrontOfQueue(runnable);
            }
		}
    }
    
    /**
     * Runs the whole server exchange off the calling thread. The two task fields let onCancelled
     * stop polling.
     */
    private class SyncTask extends AsyncTask<Void, Void, String> {
        private TimerTask timerTask;
        private TimerTask autoCanceler;
        /**
         * True while the next loop pass is the retry on the outside URL.
         */
        boolean tryAgain = false;
        
        @Override
        protected void onCancelled() {
            // Cancelling the poll task runs RequestTimerTask.cancel, which still calls updateDB if
            // its last answer was "completed".
            if(timerTask != null) {
                timerTask.cancel();
            }
            if (restClient != null) {
                restClient.setCancel(true);
            }
            if (fileManager != null) {
                fileManager.setCancel(true);
            }
            super.onCancelled();
        }
        
        /**
         * Replaces the module-wide autoCancelTimer, which other paths cancel to stop the auto-cancel.
         */
        private void doAutoCancel(long timeout) {
            autoCanceler = new AutoCanceler();
            autoCancelTimer = new Timer();
            autoCancelTimer.schedule(autoCanceler, timeout);
        }
        
        private void loadDataFromServer(RestClient restClient) throws Exception {
            Log.d("-------start--","start");
            // The package is saved as FileManager.ZIP_FILE_NAME in the temp downloads folder and
            // unzipped there.
            restClient.setStorePath(fileManager.getTempDownloadsPath(), FileManager.ZIP_FILE_NAME);
            status = restClient.execute(RestClient.requestMvxml);
            fileManager.unzip();
            boolean[] result = fileManager.isSiteNotOld();
            // When the two flags from isSiteNotOld are true then false, the sync stops with
            // OLD_SITE_DATA instead of asking the server to handle it.
            if(result[0] == true && result[1] == false) { 
                doCancelAsyncTask(null);
                makeEvent(OLD_SITE_DATA, getString(R.string.error_old_site_data_message));
                isSync = false;
            } else {
                status = restClient.execute(RestClient.requestHandleSync);
                Log.d("-------st--", status);
                // Only an "OK" reply continues. Any other reply goes to the last branch, which
                // reports the response code rather than the answer.
                if(STATUS_HANDLE_SYNC.equals(status)) {
                    status = restClient.execute(RestClient.requestStatus);
                    Log.d("-------st-- ", status);
                    // A "completed" answer here skips polling and calls updateDB at once, while
                    // "running" starts polling on a new requestTimer.
                    if (STATUS_RUNNING.equals(status) || STATUS_COMPLEATE.equals(status)) {
                        if (STATUS_COMPLEATE.equals(status)) {
                            if (autoCancelTimer != null) {
                                autoCancelTimer.cancel();
                                autoCancelTimer = null;
                            }
                            updateDB();
                        } else {
                            timerTask = new RequestTimerTask();
                            requestTimer = new Timer();
                            requestTimer.schedule(timerTask, 0, requestInterval);
                        }
                        Log.d("--loadDataFromServer--", "" + syncResult);
                    } else {
                        Log.d("SyncModule", "Wrong server answer. Aborting sync. " + "Answer is " + status);
                        Log.d("SyncModule", "Wrong server answer. Aborting sync." +
                        "Response code " + RestClient.getResponseCode()); 
                        if(autoCancelTimer != null) {
                            autoCancelTimer.cancel();
                            autoCancelTimer = null;
                        }
                        Runnable runnable = new Runnable() {
                            public void run() {
                                if(RestClient.getResponseCode() == HttpURLConnection.HTTP_OK){
                                    doCancel(status);
                                } else {
                                    doCancel(makeBadResponseCodeReport(RestClient.getResponseCode()));
                                }
                            }
                        };
                        PINScreenActivity.dialogHandler.postAtFrontOfQueue(runnable);
                    }
                } else {
                    Log.d("SyncModule", "Wrong server answer. Aborting sync. " + "Answer is " + status);
                    Log.d("SyncModule", "Wrong server answer. Aborting sync." +
                    "Response code " + RestClient.getResponseCode());
                    if(autoCancelTimer != null) {
                        autoCancelTimer.cancel();
                        autoCancelTimer = null;
                    }
                    Runnable runnable = new Runnable() {
                        public void run() {
                                doCancel(makeBadResponseCodeReport(RestClient.getResponseCode()));
                        }
                    };
                    PINScreenActivity.dialogHandler.postAtFrontOfQueue(runnable);
                }
            }
        }
        
        /**
         * True only on the first attempt, while the URL is the inside one or unset and the last
         * answer was not "running". doInBackground then moves to the outside URL after a
         * NullPointerException.
         */
        private boolean checkConditionsForError(){
            return !STATUS_RUNNING.equals(status) && 
                   (restClient.getUrl() == null || restClient.getUrl().equals(site.getInsideUrl())) &&
                   tryAgain == false;
        }
        
        @Override
        protected String doInBackground(Void... params) throws RuntimeException {
            Log.d("SyncModule", "Working in doInBackground, thread " + Thread.currentThread().getName());
            // Pool threads are reused, so Looper.prepare runs only if this thread has no looper
            // yet, which avoids the exception from a second call.
            if(Looper.myLooper() == null){
                Looper.prepare();
            }
            String result = null;
            if (!isCancelled()) {
                // The auto-cancel timer starts before the site and client are fetched, so its
                // timeout covers the whole run.
                doAutoCancel(getAutoCancelTime());
                site = dynamicDAO.getSite(SiteStaticDAO.getInstance(context).getActiveSiteName());
                restClient = RestClient.getInstance(site, context);
                restClient.setURL(site.getInsideUrl());
                restClient.setLoadingListener(SyncModule.this);
                // At most two passes. If the inside URL throws, the client moves to the outside
                // URL with tryAgain true; if that also throws, the message becomes the result.
                // Success, or a NullPointerException that is not retried, ends the loop with
                // syncResult as the result.
                for(int i = 0;; i++){
                    Log.d("--do---", "" + i);
                    try {
                        loadDataFromServer(restClient);
                        tryAgain = false;
                        syncFail = false;
                        Log.d("--doInBackground--", "" + syncResult);
                    } catch (NullPointerException e){
                        if(checkConditionsForError()) {
                            restClient.setURL(site.getOutsideUrl());
                            tryAgain = true;
                        } else {
                            tryAgain = false;
                        }
                    } catch (Exception e) {
                        syncFail = true;
                        Log.d(getClass().getSimpleName(), "restClient.Url = " + restClient.getUrl() + " site.insideUrl = " + site.getInsideUrl());
                        // Retry once with the outside URL if the inside one failed
                        if(restClient.getUrl().equals(site.getInsideUrl()) && !tryAgain) {
                            restClient.setURL(site.getOutsideUrl());
                            tryAgain = true;
                        } else {
                            tryAgain = false;
                            result = e.getMessage();
                            break;
                        }
                    }
                    if(!(tryAgain)) {
                        result = syncResult;
                        break;
                    }
                }
            }
            return result;
        }
        @Override
        protected void onPostExecute(String syncRes) {
            Log.d("------onPostExecute-----", "" + 21);
            // A null result leaves the rest to loadingFinished or the cancel paths.
            if (syncRes != null) {
                Log.d("------result-----", syncRes);
                // syncFail is true here only when the last attempt threw, so syncRes is that
                // exception's message shown as the error.
                if (syncFail) {
                    Log.d("------syncRes-----", syncRes);
                    Log.d("SyncModule", "Event - error message");
                    makeEvent(SHOW_ERROR_MESSAGE, syncRes);
                    dynamicDAO.resetSessionId();
                    isSync = false;
                    if (autoCancelTimer != null) {
                        autoCancelTimer.cancel();
                        autoCancelTimer = null;
                    }
                } else {
                    if(autoCancelTimer != null){
                        autoCancelTimer.cancel();
                        autoCancelTimer = null;
                    }
                }
            }
        }
    }
    
    @Override
    public void addListener(Listener listner) {
        if(listner instanceof com.selririx.cxn.app.listeners.SyncListner){
            SyncModule.listner = (com.selririx.cxn.app.listeners.SyncListner)listner;
        }
    }
    
    /**
     * Same as addListener, but static for callers with no service instance. Listeners that are not
     * SyncListner are ignored.
     */
    public static void addListenerStaticaly(Listener listner) {
        if (listner instanceof com.selririx.cxn.app.listeners.SyncListner) {
            SyncModule.listner = (com.selririx.cxn.app.listeners.SyncListner) listner;
        }
    }
    
    @Override
    public void removeListener(Listener listner) {
        if (SyncModule.listner == listner) {
            SyncModule.listner = null;
        }
    }
    
    @Override
    public void makeEvent(int event, String message) {
        // Events are dropped while no listener is set.
        if(listner != null){
            listner.handleEvent(event, message);
        }
    }

	/**
	 * Events sent to this module are ignored.
	 */
	@Override
	public void handleEvent(int event, String description) {}
    
    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d("SyncModule", "Creating the service.");
    }
    
    @Override
    public void onDestroy() {
        Log.d("SyncModule", "Stoping the service...");
        // Only the poll timer is stopped here. fileManager is cleared, so setService must be
        // called again before doSync or doCancel on this instance.
        if(requestTimer != null){
            requestTimer.cancel();
            requestTimer = null;
        }
        async = null;
        fileManager = null;
        super.onDestroy();
    }
    
    @Override
    public void onStart(Intent intent, int startid)
    {
        Log.d("SyncModule", "Starting the service...");
    }
    
    @Override
    public void sendInfo(ServiceConnection conn, Bundle info)
    {}
    
    /**
     * syncResult is updateXml's answer, and an exception ends the sync with INTERNET_ERR. A null
     * or "NEW" answer returns with no event and isSync still set. Any other answer stops the
     * auto-cancel timer and sends SYNC_SUCCSESFUL with the result.
     */
    @Override
    public void loadingFinished() {
        try {
            syncResult = fileManager.updateXml();
        } catch (Exception e) {
            failSync(e.getMessage(), String.valueOf(INTERNET_ERR));
            return;
        }
        Log.d("--updateDB--", "" + syncResult);
        if (syncResult != null && !"NEW".equals(syncResult)) {
            Log.d("SyncModule", "Event - sync succsesful");
            if(autoCancelTimer != null){
                autoCancelTimer.cancel();
                autoCancelTimer = null;
            }
            makeEvent(SYNC_SUCCSESFUL, syncResult);
            isSync = false;
        }
    }
}
