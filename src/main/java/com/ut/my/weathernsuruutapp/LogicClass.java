/*
 * Process-wide singleton holding the app's settings: the update interval in minutes, the
 * automatic-update switch and the last temperature string. These are mirrored in the
 * "TimeSettings" preferences file, plus an in-memory flag that is set while a fetch is running.
 * getInstance loads the saved values on first use, and each setter writes its value back with
 * apply(). Switching on broadcasts Action_A so a receiver starts WorkingService, unless a fetch is
 * already open. Switching off clears the service's isUpdate flag, so no further alarm is
 * scheduled, and removes the app's notifications.
 */
package com.ut.my.weathernsuruutapp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ut.my.weathernsuruutapp.services.WorkingService;

public class LogicClass {
    private static LogicClass _instance=null;

    final String LOG_TAG = "myLogs";
    public static final String APP_PREFERENCES = "TimeSettings";
    public static final String DELTA_TIME = "deltaTime";
    public static final String SWITCH_STATUS = "switchStatus";
    public static final String LAST_VALUE = "LastValue";
    /**
     * Minutes used when no interval has been saved yet.
     */
    private final int defaultSeekBarValue = 60;  //min
    public static final String Action_A = "com.ut.my.weathernsuruutapp.MY_STARTUP_SERVICE";

    private Context tContext = null;
    /**
     * Shown until a fetch succeeds or a saved value is loaded in init().
     */
    private String temperatureValue = "-40\u00B0C";
    private int deltaCurValue = defaultSeekBarValue; //min
    private boolean isTurnOn = false;
    /**
     * Set by WorkingService.onCreate and cleared once its result is handled; turnOnService and the
     * notification button skip starting another fetch while it is true.
     */
    private boolean isConnectionOpen = false;

    /**
     * Only the first caller's application context is kept, and init() runs once. Contexts passed
     * on later calls are ignored.
     */
    public static LogicClass getInstance(Context _context) {
        if(_instance == null) {
            _instance = new LogicClass();
            // Keeping the application context rather than the caller's means the singleton does
            // not hold an Activity alive.
            _instance.setContext(_context.getApplicationContext());
            _instance.init();
        }
        return _instance;
    }

    private LogicClass() {

    };

    public void setContext(Context _context) {
        tContext = _context;
    }

    private void init() {
        SharedPreferences mSettings = tContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        if (mSettings.contains(DELTA_TIME)) {
            String deltaForUp = mSettings.getString(DELTA_TIME, "");
            // Stored as text; setDeltaTime writes it with String.valueOf, so 90 round-trips as
            // "90".
            deltaCurValue = Integer.parseInt(deltaForUp);
        }
        if (mSettings.contains(SWITCH_STATUS)) {
            Boolean isOn = mSettings.getBoolean(SWITCH_STATUS, true);
            // Because isTurnOn starts false, a saved true goes through setIsTurnOn's change branch
            // and broadcasts a start, while a saved false changes nothing.
            setIsTurnOn(isOn);
        }
        else {
            // With no saved switch state, the first getInstance turns updates on, saves true and
            // triggers a service start.
            setIsTurnOn(true);
        }
        if (mSettings.contains(LAST_VALUE)) {
            String _temper = mSettings.getString(LAST_VALUE, "");
            temperatureValue = _temper;
        }
    }

    public int getDeltaCurValue() {
        return deltaCurValue;
    }

    public void setDeltaTime(int _curValue) {
        deltaCurValue = _curValue;
        SharedPreferences mSettings = tContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(DELTA_TIME, String.valueOf(deltaCurValue));
        // apply() writes to disk in the background; the in-memory value above is already current.
        editor.apply();
    }

    public boolean getIsTurnOn() {
        return isTurnOn;
    }

    public void setIsTurnOn(boolean _isTurnOn) {
        // Setting the same value again does nothing, so repeated calls do not broadcast repeated
        // starts.
        if (isTurnOn != _isTurnOn) {
            SharedPreferences mSettings = tContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putBoolean(SWITCH_STATUS, _isTurnOn);
            editor.apply();
            isTurnOn = _isTurnOn;
            if (isTurnOn) {
                turnOnService();
            } else {
                turnOffService();
            }
        }
    }

    public boolean getIsConnectionOpen() {
        return isConnectionOpen;
    }

    public void setIsConnectionOpen(boolean _isOpen) {
        isConnectionOpen = _isOpen;
    }

    public void setTemperatureValue(String _temper) {
        temperatureValue = _temper;
        SharedPreferences mSettings = tContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(LAST_VALUE, temperatureValue);
        editor.apply();
    }

    public String getTemperatureValue() {
        return temperatureValue;
    }

    public void turnOnService() {
        Log.d(LOG_TAG, "turnOnService");
        if (!isConnectionOpen) {
            isTurnOn = true;
            // Lets the service schedule its next alarm after this fetch.
            WorkingService.isUpdate = true;
            // tell the StartUpReceiver to start the service
            Intent intent = new Intent();
            intent.setAction(Action_A);
            tContext.sendBroadcast(intent);
        }
    }

    public void turnOffService() {
        isTurnOn = false;
        NotificationManager notificationManager = (NotificationManager) tContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, including the ongoing temperature one.
        notificationManager.cancelAll();
        WorkingService.isUpdate = false;
    }
}
