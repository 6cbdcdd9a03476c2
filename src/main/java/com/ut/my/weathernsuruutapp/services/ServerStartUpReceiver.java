/*
 * Starts WorkingService on a broadcast only when the saved switchStatus1 flag exists and is true.
 * The deltaForUp extra comes from the incoming intent first, then from the saved deltaTime value;
 * if neither has one, the start intent carries no extra.
 */
package com.ut.my.weathernsuruutapp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class ServerStartUpReceiver extends BroadcastReceiver {
    /**
     * Overwritten on every broadcast before it is read, so no value carries over between calls.
     */
    private String deltaForUp;

    public static final String DELTATIME = "deltaTime";
    public static final String APP_PREFERENCES = "TimeSettings";

    final String LOG_TAG = "myLogs";
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "ServerStartUpReceiver onReceive");
        SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        // If the key is missing, nothing is started, even though the default on the next line is
        // true.
        if( mSettings.contains("switchStatus1") ) {
            Boolean isOn = mSettings.getBoolean("switchStatus1", true);
            if( isOn ) {
                Intent i = new Intent(context, WorkingService.class);
                deltaForUp = intent.getStringExtra("deltaForUp");
                if (deltaForUp != null) {
                    Log.d(LOG_TAG, "get from mainActivity: "+deltaForUp);
                    i.putExtra("deltaForUp", deltaForUp);
                } else {
                    if(mSettings.contains(DELTATIME)) {
                        deltaForUp = mSettings.getString(DELTATIME, "");
                        // A saved empty string counts the same as a missing key and adds no extra.
                        if(!"".equals(deltaForUp)){
                            Log.d(LOG_TAG, "get from memory: "+deltaForUp);
                            i.putExtra("deltaForUp", deltaForUp);
                        } else {
                            Log.d(LOG_TAG, "default deltaForUp");
                        }
                    } else {
                        Log.d(LOG_TAG, "default deltaForUp (not contain)");
                    }
                }
            Log.d(LOG_TAG, "fucking start");
            // Sits inside the isOn branch, so a switch saved as false sends no start request.
            context.startService(i);
            }
        }
    }
}

/*
* если есть дельта в интёнте, то в параметр передаёт её, если нет, то смотрит в память. Если и там нет,
* то сервис использует значение по умолчанию
* */
