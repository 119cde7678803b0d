package com.selririx.cxn.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.selririx.cxn.CxnApplication;
import com.selririx.cxn.app.listeners.Event;
import com.selririx.cxn.app.listeners.Listener;
import com.selririx.cxn.app.listeners.LockListener;

/**
 * The Class AppLockTimer.
 */
public class AppLockTimer extends BroadcastReceiver implements Event {
	
	/**
	 * Minimum gap between writes of the start time to shared preferences. Frequent calls inside
	 * 5000 ms write only once.
	 */
	private static final long START_LOCK_UPDATE_INTERVAL_MS = 5*1000; // 5 seconds
	
	/** The instance. */
	private static AppLockTimer instance = new AppLockTimer();
	
	/** The pending intent. */
	private PendingIntent pendingIntent;
	
	/** The alarm manager. */
	private AlarmManager alarmManager;
	
	/** The is running. */
	private boolean isRunning;
	
	/** The lock period. */
	private int lockPeriod;
	
	/** The context. */
	private Context context;
	
	/**
	 * Static, so there is only ever one listener. addListener replaces it and removeListener
	 * leaves it in place.
	 */
	private static LockListener listener;
	
	private long lastStartLockTime;

	/**
	 * Gets the single instance of AppLockTimer.
	 * 
	 * @return single instance of AppLockTimer
	 */
	public static synchronized AppLockTimer getInstance() {
		return instance;
	}

	/**
	 * Update lock.
	 */
	public void updateLock(){
		// Cancels any pending alarm and drops the manager, then starts a fresh full period.
		if(alarmManager != null){
			alarmManager.cancel(pendingIntent);
		}
		alarmManager = null;
		startLockPeriod();
	}
	/**
	 * Start lock period.
	 */
	public synchronized void startLockPeriod(){
		isRunning = true;
		// init must have been called first, so context is set.
		Intent intent = new Intent(context, AppLockTimer.class);
		// Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent each time, so set
		// replaces the earlier alarm instead of adding one.
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if(alarmManager == null){
			alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		}
        if(alarmManager != null){
        	// Fires lockPeriod ms from now. For example, 300000 gives a lock in five minutes.
        	alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + lockPeriod, pendingIntent);
        }
        long now = System.currentTimeMillis();
        // lastStartLockTime starts at 0, so the first call always writes. Calls at 10s, 13s and
        // 17s write at 10s and 17s.
        if(now-lastStartLockTime > START_LOCK_UPDATE_INTERVAL_MS){
			lastStartLockTime = now;
        	SharedPreferences lockPeriodSharedPref = CxnApplication.getContext().getSharedPreferences("lock_period_shar_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = lockPeriodSharedPref.edit();
            // The key named lockPeriod holds the current time in ms, not the period.
            editor.putLong("lockPeriod", System.currentTimeMillis());
            editor.commit();
        }
	}
	
	/**
	 * Cancel lock.
	 */
	public void cancelLock(){
		isRunning = false;
		if(alarmManager != null){
			alarmManager.cancel(pendingIntent);
		}
		alarmManager = null;
	}
	
	/**
	 * Checks if is lock running.
	 * 
	 * @return true, if is lock running
	 */
	public boolean isLockRunning(){
		return isRunning;
	}
	
	/**
	 * Sets the lock period and the context.
	 * 
	 * @param lock
	 *            the lock period
	 * @param context
	 *            the context
	 */
	public void init(int lock, Context context){
		this.lockPeriod = lock;
		this.context = context;
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The alarm firing is forwarded to the lock listener. Type and message are not used.
		makeEvent(0, null);
	}
	
	@Override
	public void addListener(Listener listner) {
		if(listner instanceof LockListener){
			listener = (LockListener) listner;
		}
	}

	@Override
	public void removeListener(Listener listner) {
	}

	@Override
	public void makeEvent(int messageType, String message) {
		if(listener != null){
			listener.handleLockEvent();
		}
	}
}
