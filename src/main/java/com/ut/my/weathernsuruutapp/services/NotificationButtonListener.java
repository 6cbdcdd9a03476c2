/*
 * Receives the notification button's broadcast and forwards it as a service start request.
 */
package com.ut.my.weathernsuruutapp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ut.my.weathernsuruutapp.logic.LogicClass;

public class NotificationButtonListener extends BroadcastReceiver {
    final String LOG_TAG = "myLogs";
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "notificationButtonListener onReceive");
        // Nothing from the intent is read; each broadcast just goes to the instance obtained with
        // this context.
        LogicClass.getInstance(context).startService();
    }
}
