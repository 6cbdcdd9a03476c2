/*
 * Broadcast receiver that starts WorkingService when the saved switch flag exists and is true. It
 * reads the same preferences file and keys that LogicClass writes. It passes an interval along as
 * the "deltaForUp" string extra, taken first from the incoming intent, then from saved
 * preferences. With neither, the extra is left out.
 */
package com.ut.my.weathernsuruutapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ut.my.weathernsuruutapp.services.WorkingService;

public class ServerStartUpReceiver extends BroadcastReceiver {

    final String LOG_TAG = "myLogs";
    public static final String APP_PREFERENCES = "TimeSettings";
    public static final String DELTATIME = "deltaTime";
    private String deltaForUp;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "ServerStartUpReceiver onReceive");
        final SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // A missing switch key starts nothing, even though getBoolean below would default to true.
        if (mSettings.contains("switchStatus")) {
            Boolean isOn = mSettings.getBoolean("switchStatus", true);
            if (isOn) {
                Intent service = new Intent(context, WorkingService.class);
                deltaForUp = intent.getStringExtra("deltaForUp");
                if (deltaForUp != null) {
                    Log.d(LOG_TAG, "get from mainActivity: " + deltaForUp);
                    service.putExtra("deltaForUp", deltaForUp);
                } else {
                    if (mSettings.contains(DELTATIME)) {
                        deltaForUp = mSettings.getString(DELTATIME, "");
                        // An empty saved string is treated like a missing one, and no extra is
                        // added.
                        if (!"".equals(deltaForUp)) {
                            Log.d(LOG_TAG, "get from memory: " + deltaForUp);
                            service.putExtra("deltaForUp", deltaForUp);
                        } else {
                            Log.d(LOG_TAG, "default deltaForUp");
                        }
                    } else {
                        Log.d(LOG_TAG, "default deltaForUp (not contain)");
                    }
                }
                // On a service that is already running this just delivers another onStartCommand,
                // which starts another fetch.
                context.startService(service);
            }
        }
    }

}
