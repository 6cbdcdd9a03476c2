/*
 * Keeps the app's shared state in one lazily created instance: the last temperature, the refresh
 * interval in minutes and the on/off switch, all mirrored into shared preferences, plus the
 * ongoing notification built from them. startService broadcasts ACTION_A to request an update.
 * startLoadWeather runs LoadClass, which shows the loading view through createNotification(1,
 * false) and later returns its text to setResult. setResult redraws the idle notification, informs
 * the activity delegate, schedules the next alarm while the static WorkingService.isUpdate flag is
 * set, and stops WorkingService; that flag is set by startService and cleared by turnOffService.
 */
package com.ut.my.weathernsuruutapp.logic;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.ut.my.weathernsuruutapp.R;
import com.ut.my.weathernsuruutapp.activities.MainActivity;
import com.ut.my.weathernsuruutapp.interfaces.UpdateActivity;
import com.ut.my.weathernsuruutapp.services.NotificationButtonListener;
import com.ut.my.weathernsuruutapp.services.ServerStartUpReceiver;
import com.ut.my.weathernsuruutapp.services.WorkingService;

import java.text.SimpleDateFormat;

public class LogicClass {
	private static LogicClass _instance = null;
	final String LOG_TAG = "myLogs";
	/**
	 * These are the preference file and its keys; DELTA_TIME is stored as a string and parsed back
	 * to an int in init.
	 */
	public static final String APP_PREFERENCES = "TimeSettings";
	public static final String SWITCH_STATUS = "switchStatus1";
	public static final String LAST_VALUE = "LastValue";
	public static final String DELTA_TIME = "deltaTime";
	public static final String ACTION_A = "com.ut.my.weathernsuruutapp.MY_STARTUP_SERVICE";
	private static final int MIL_SEC_IN_MIN = 60 * 1000;
	private static final SimpleDateFormat ONLY_TIME_FORMAT = new SimpleDateFormat("HH:mm");

	private Notification.Builder mBuilder;
	private String mTemperatureValue;
	private int mDeltaCurValue;
	private boolean mIsTurnOn;
	/**
	 * startService refuses to broadcast while this is true, and setResult clears it.
	 */
	private boolean mIsConnectionOpen;
	private Context mContext;
	private UpdateActivity mActivityDelegate;
	private RemoteViews mNotificationView;
	
	/**
	 * These defaults hold until init reads saved preferences: a placeholder reading and a
	 * 60-minute refresh interval.
	 */
	private LogicClass() {
		mContext = null;
		mTemperatureValue = "-40°C";
		mDeltaCurValue = 60;
		mIsTurnOn = false;
		mIsConnectionOpen = false;
	}

	/**
	 * Creates the instance on first use, keeping the application context rather than the caller's,
	 * then loads preferences; later calls ignore their argument.
	 */
	public static LogicClass getInstance(Context _context) {
		if (_instance == null) {
			_instance = new LogicClass();
			_instance.setContext(_context.getApplicationContext());
			_instance.init();
		}
		return _instance;
	}

	public void setContext(Context _context) {
		mContext = _context;
	}

	public void setActivityDelegate(UpdateActivity _delegate) {
		mActivityDelegate = _delegate;
	}

	/**
	 * Loads the saved interval, switch and last reading. With no saved switch, setIsTurnOn(true)
	 * stores true and, since mIsTurnOn starts false, starts the service right away.
	 */
	private void init() {
		Log.d("myLog", "init");
		SharedPreferences mSettings = mContext.getSharedPreferences(
				APP_PREFERENCES, Context.MODE_PRIVATE);
		String deltaForUp;
		if (mSettings.contains(DELTA_TIME)) {
			deltaForUp = mSettings.getString(DELTA_TIME, "");
			mDeltaCurValue = Integer.parseInt(deltaForUp);

		}
		if (mSettings.contains(SWITCH_STATUS)) {
			Log.d("myLog", "setIsTurnOn");
			mIsTurnOn = mSettings.getBoolean(SWITCH_STATUS, true);
		}else
			setIsTurnOn(true);
		if (mSettings.contains(LAST_VALUE)) {
			mTemperatureValue = mSettings.getString(LAST_VALUE, "");
		}
		mBuilder = new Notification.Builder(mContext);
	}

	public int getDeltaCurValue() {
		return mDeltaCurValue;
	}

	/**
	 * Only saves the interval; the new value takes effect when setResult next schedules an alarm.
	 */
	public void setDeltaTime(int _curValue) {
		mDeltaCurValue = _curValue;
		SharedPreferences mSettings = mContext.getSharedPreferences(
				APP_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString(DELTA_TIME, String.valueOf(mDeltaCurValue));
		editor.apply();
	}

	public boolean getIsTurnOn(){
		return mIsTurnOn;
	}

	/**
	 * Acts only when the state changes: it stores the new switch value, then turns the service on
	 * if it was off and off if it was on.
	 */
	public void setIsTurnOn(boolean _isTurnOn) {
		if (mIsTurnOn != _isTurnOn) {
			Log.d(LOG_TAG, "setIsTurnOn work");
			SharedPreferences mSettings = mContext.getSharedPreferences(
					APP_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mSettings.edit();
			editor.putBoolean(SWITCH_STATUS, _isTurnOn);
			editor.apply();
			if (!mIsTurnOn) {
				Log.d(LOG_TAG, "setIsTurnOn on");
				turnOnService();
			} else {
				Log.d(LOG_TAG, "setIsTurnOn off");
				turnOffService();
			}
		}
	}
	
	public boolean getIsConnectionOpen(){
		return mIsConnectionOpen;
	}

	public void setIsConnectionOpen(boolean _isOpen){
		mIsConnectionOpen = _isOpen;
	}

	public void setTemperatureValue(String _temper) {
		mTemperatureValue = _temper;
		SharedPreferences mSettings = mContext.getSharedPreferences(
				APP_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString(LAST_VALUE, mTemperatureValue);
		editor.apply();
	}

	public String getTemperatureValue(){
		return mTemperatureValue;
	}
	
	public void turnOnService() {
		Log.d(LOG_TAG, "turnOnService");
		if (!mIsTurnOn) {
			Log.d(LOG_TAG, "On Service");
			mIsTurnOn = true;
			startService();
		}
	}

	/**
	 * Clears the switch flag, removes every notification of this app, and clears
	 * WorkingService.isUpdate so the next setResult schedules no alarm.
	 */
	public void turnOffService() {
		mIsTurnOn = false;
		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		WorkingService.isUpdate = false;
	}
	
	/**
	 * Requests an update by broadcasting ACTION_A, but only when the switch is on and no load is
	 * open. Setting WorkingService.isUpdate lets the coming setResult schedule the next alarm.
	 */
	public void startService(){
		Log.d(LOG_TAG, "startService");
		if(mIsTurnOn && !mIsConnectionOpen){
			WorkingService.isUpdate = true;
			Intent intent = new Intent();
			intent.setAction(ACTION_A);
			mContext.sendBroadcast(intent);
		}
	}
	
	/**
	 * Rebuilds the ongoing notification from scratch. Type 0 is the idle view with the update
	 * button and, when isConnectProblem is false, the current time. Type 1 shows the loading
	 * flipper reset to its first child, and other types show the flipper without resetting it.
	 */
	public void createNotification(int type, boolean isConnectProblem) {
		Log.d(LOG_TAG, "createNotification");
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(ns);
		// Lollipop and later use a separate layout.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			mNotificationView = new RemoteViews(mContext.getPackageName(), R.layout.widget_new);
		else
			mNotificationView = new RemoteViews(mContext.getPackageName(), R.layout.widget);
		switch (type) {
		case 0: 
			Log.d("myLog", "type = 0 2");
			mNotificationView.setViewVisibility(R.id.button_update, View.VISIBLE);
			mNotificationView.setViewVisibility(R.id.viewFlipper1, View.GONE);
			break;
		case 1: 
			Log.d("myLog", "type = 1 2");
			mNotificationView.setViewVisibility(R.id.button_update, View.GONE);
			mNotificationView.setViewVisibility(R.id.viewFlipper1, View.VISIBLE);
			mNotificationView.setDisplayedChild(R.id.viewFlipper1, 0);
			break;
		default: 
			Log.d("myLog", "BLEAT");
			mNotificationView.setViewVisibility(R.id.button_update, View.GONE);
			mNotificationView.setViewVisibility(R.id.viewFlipper1, View.VISIBLE);
			break;
	}
		
		mNotificationView.setTextViewText(R.id.weather_val, getTemperatureValue());
		if (type == 0){ 
			if(isConnectProblem){
				mNotificationView.setViewVisibility(R.id.up_time, View.GONE);
				mNotificationView.setViewVisibility(R.id.done_load, View.GONE);
				mNotificationView.setViewVisibility(R.id.fail_load, View.VISIBLE);
			}else{
				mNotificationView.setViewVisibility(R.id.up_time, View.VISIBLE);
				mNotificationView.setViewVisibility(R.id.done_load, View.VISIBLE);
				mNotificationView.setViewVisibility(R.id.fail_load, View.GONE);
				mNotificationView.setTextViewText(R.id.up_time, ONLY_TIME_FORMAT.format(System.currentTimeMillis()));
			}
		}else {
			mNotificationView.setViewVisibility(R.id.fail_load, View.GONE);
			mNotificationView.setViewVisibility(R.id.up_time, View.GONE);
			mNotificationView.setViewVisibility(R.id.done_load, View.GONE);
		}

		Intent notificationIntent = new Intent(mContext, MainActivity.class);
		PendingIntent pendingNotificationIntent = PendingIntent
				.getActivity(mContext, 0, notificationIntent, 0);
		// Only the idle view gets a click handler: the update button sends a broadcast to
		// NotificationButtonListener.
		if(type == 0){
		Log.d("myLog", "type = 0");
		Intent switchIntent = new Intent(mContext, NotificationButtonListener.class);
        
        PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(
        		mContext, 
                0, 
                switchIntent, 
                0);
        mNotificationView.setOnClickPendingIntent(R.id.button_update, pendingSwitchIntent);
		} else Log.d("myLog", "type != 0");
		
		// The builder is created once in init and reused, so each call overwrites the previous
		// settings.
		mBuilder
				.setContentIntent(pendingNotificationIntent)
				.setSmallIcon(R.drawable.ic_menu_notif_icon)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setTicker(getTemperatureValue())
                .setContent(mNotificationView);
		Notification notif = mBuilder.build();
		// The fixed id 1 means each call replaces the one notification instead of adding another.
		notificationManager.notify(1, notif);
	}


	/**
	 * Receives the result from LoadClass. An empty string marks a failure and leaves the last
	 * stored reading shown, while anything else is saved as the new reading.
	 */
	public void setResult(String notificationText) {
		Log.d("myLog", "setResult");
		boolean isConnectingProblem = false;
		if (notificationText.equals("")) {
			isConnectingProblem = true;
		}else
			setTemperatureValue(notificationText);
		
		createNotification(0, isConnectingProblem);
		if (mActivityDelegate != null) {
			mActivityDelegate.updateActivity(isConnectingProblem);
		}
		// Schedules the next run through ServerStartUpReceiver, and FLAG_CANCEL_CURRENT replaces
		// any earlier pending alarm. With the default 60 minutes the delay is 60 × 60000 =
		// 3,600,000 ms.
		if (WorkingService.isUpdate){
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(mContext, ServerStartUpReceiver.class);
		PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.set(AlarmManager.RTC,
				System.currentTimeMillis() + mDeltaCurValue * MIL_SEC_IN_MIN,
				pending);
		}
		// Cleared before the service is stopped so that startService can broadcast again.
		setIsConnectionOpen(false);
		// WorkingService is stopped after each result, whether the load succeeded or not.
		mContext.stopService(new Intent(mContext, WorkingService.class));

	}

	/**
	 * A new LoadClass is created each time, because an AsyncTask can be executed only once.
	 */
	public void startLoadWeather() {
		LoadClass loadObj = new LoadClass(mContext);
		loadObj.execute();
	}

}
