/*
 * Service that performs one weather fetch per start. onCreate marks a fetch as open and creates
 * the LoadClass task. onStartCommand computes the delay until the next update and runs the task,
 * whose result comes back in setResult. setResult stores the value and updates the screen if it is
 * visible. It then posts the ongoing notification and, while updates are on, sets an alarm to
 * ServerStartUpReceiver, which starts the next cycle. Finally it clears the open flag and stops
 * the service.
 */
package com.ut.my.weathernsuruutapp.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import com.ut.my.weathernsuruutapp.NotificationListener;
import com.ut.my.weathernsuruutapp.R;
import com.ut.my.weathernsuruutapp.activities.MainActivity;
import com.ut.my.weathernsuruutapp.logic.LoadClass;
import com.ut.my.weathernsuruutapp.logic.LogicClass;

public class WorkingService extends Service implements NotificationListener {

    /**
     * Delay in milliseconds before the next update: 60 minutes gives 60 × 60000 = 3,600,000, and
     * 240 minutes gives 14,400,000.
     */
    private static Integer updateTime;
    private static final Integer MIL_SEC_IN_MIN = 1000 * 60;
    /**
     * Set by LogicClass.turnOnService and cleared by turnOffService; setResult reads it when
     * deciding whether to schedule the next alarm.
     */
    public static boolean isUpdate = true;
    private static final Integer defDelta = 2 * 60;
    private SharedPreferences mSettingsLC;

    final String LOG_TAG = "myLogs";
    private LoadClass loadObj;
    public static final String LAST_VALUE = "LastValue";
    public static final int NOTIFY_ID = 102;
    private MBinder mBinder;

    public WorkingService() {
        mBinder = new MBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Marking the fetch open before it runs makes LogicClass and the notification button skip
        // further starts until setResult clears it.
        LogicClass.getInstance(this).setIsConnectionOpen(true);
        loadObj = new LoadClass(this);
        Log.d(LOG_TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand");
        updateTime = LogicClass.getInstance(this).getDeltaCurValue() * MIL_SEC_IN_MIN;
        Log.d(LOG_TAG, String.valueOf(LogicClass.getInstance(this).getDeltaCurValue()));
        startWork();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, "onBind");
        return mBinder;
    }

    public void startWork() {
        loadObj.execute();
    }

    @Override
    public void setResult(String notificationText) {
        boolean isConnectingProblem = false;
        // An empty result counts as a connection problem, and the previously stored temperature is
        // left unchanged.
        if (notificationText == "") {
            isConnectingProblem = true;
        } else {
            LogicClass.getInstance(this).setTemperatureValue(notificationText);
        }
        if (MainActivity.isActive) {
            // On failure this shows the previous stored value together with the connection-problem
            // note.
            MainActivity.getInstance().setText(LogicClass.getInstance(this).getTemperatureValue(), isConnectingProblem);
        }
        createNotification(LogicClass.getInstance(this).getTemperatureValue());
        if (isUpdate) {
            // schedule the next update through ServerStartUpReceiver
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(this, ServerStartUpReceiver.class);
            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same target and
            // request code 0, so an earlier scheduled alarm's intent no longer fires and only the
            // newest schedule counts.
            PendingIntent pending = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
            // RTC uses wall-clock time and does not wake a sleeping device, so the update waits
            // until the device is awake.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + updateTime, pending);
        }
        // Cleared before stopping so the next alarm or button tap can start a new fetch.
        LogicClass.getInstance(this).setIsConnectionOpen(false);
        stopSelf();
    }

    /**
     * Lets a bound client get this service instance directly.
     */
    class MBinder extends Binder {
        WorkingService getService() {
            return WorkingService.this;
        }
    }

    public void createNotification(String notificationText) {
        Log.d(LOG_TAG, "createNotification");
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) getSystemService(ns);

        RemoteViews notificationView = new RemoteViews(this.getPackageName(), R.layout.widget);
        notificationView.setTextViewText(R.id.not_icon, notificationText);

        // Base set to now, so the chronometer counts time since this update.
        notificationView.setChronometer(R.id.ViewN1, SystemClock.elapsedRealtime(), "%s mm", true);


        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification body opens MainActivity.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent switchIntent = new Intent(this, MainActivity.notificationButtonListener.class);
        PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(this, 0, switchIntent, 0);
        // Tapping the weather_val view broadcasts to notificationButtonListener, which asks for a
        // refresh.
        notificationView.setOnClickPendingIntent(R.id.weather_val, pendingSwitchIntent);

        @SuppressWarnings("deprecation")
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentIntent(pendingNotificationIntent)
                .setSmallIcon(R.drawable.custom_btn)
                .setOngoing(true)
                .setContent(notificationView);

        Notification notification = builder.build();

        // The fixed id means each update replaces the previous notification instead of adding
        // another.
        notificationManager.notify(1, notification);
    }
}
