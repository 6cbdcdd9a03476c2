/*
 * Checks MainActivity's controls against what is stored. Each test resets statics, seeds
 * preferences and opens the activity with open(). It then drives one control and checks views,
 * preferences, recorded service starts, notifications or alarms. No fetch ever runs here:
 * fetchAskedFor only checks that a start was recorded.
 */
package com.ut.my.weathernsuruutapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.ut.my.weathernsuruutapp.activities.MainActivity;
import com.ut.my.weathernsuruutapp.logic.LogicClass;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1, 5, 6, 7, 9 and 10: the screen and its controls. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppHost.resetStatics();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(LogicClass.APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    private MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during startup before the test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Switch switchOf(MainActivity activity) {
        return (Switch) activity.findViewById(R.id.switchLinear);
    }

    private boolean fetchAskedFor() {
        // Consumes the recorded start, so a second call sees only later starts.
        return shadowOf(app).getNextStartedService() != null;
    }

    @Test
    public void openingShowsStoredStateAndStartsNothing() {
        // The interval is stored as a String of minutes.
        prefs.edit().putString(LogicClass.LAST_VALUE, "-3°C").putBoolean(LogicClass.SWITCH_STATUS, false)
                .putString(LogicClass.DELTA_TIME, "90").commit();

        MainActivity activity = open();

        assertEquals("-3°C", text(activity, R.id.textView));
        assertEquals("", text(activity, R.id.View3));
        assertFalse(switchOf(activity).isChecked());
        assertEquals("90 min", text(activity, R.id.textView4));
        // A stored 90 puts the bar at 60, so bar position and minutes are not the same number.
        assertEquals(60, ((SeekBar) activity.findViewById(R.id.btnLinearLayout)).getProgress());
        assertFalse(fetchAskedFor());
    }

    @Test
    public void firstStartSwitchesOnAndAsksForFetch() {
        MainActivity activity = open();

        // With nothing stored, the screen shows "-40°C" and a 60 min interval, turns the switch
        // on, and asks for a fetch.
        assertEquals("-40°C", text(activity, R.id.textView));
        assertEquals("60 min", text(activity, R.id.textView4));
        assertTrue(switchOf(activity).isChecked());
        assertTrue(prefs.getBoolean(LogicClass.SWITCH_STATUS, false));
        assertTrue(fetchAskedFor());
    }

    @Test
    public void switchOffCancelsNotificationAndSchedulingOnAsksForFetch() {
        prefs.edit().putBoolean(LogicClass.SWITCH_STATUS, true).commit();
        MainActivity activity = open();
        // Posts a notification, so that turning the switch off can be shown to cancel it.
        LogicClass.getInstance(app).createNotification(0, false);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        switchOf(activity).setChecked(false);

        assertEquals(0, shadowOf(notifications).size());
        assertFalse(prefs.getBoolean(LogicClass.SWITCH_STATUS, true));
        // While switched off, a new result must not schedule the next alarm.
        LogicClass.getInstance(app).setResult("+2°C");
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        switchOf(activity).setChecked(true);
        // Runs the start that turning the switch on posts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean(LogicClass.SWITCH_STATUS, false));
        assertTrue(fetchAskedFor());
    }

    @Test
    public void seekBarShowsDragStoresOnReleaseAndNextAlarmUsesIt() throws Exception {
        prefs.edit().putBoolean(LogicClass.SWITCH_STATUS, true).commit();
        MainActivity activity = open();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.btnLinearLayout);

        // While dragging, the label follows the bar but nothing is stored. The value is written
        // only by onStopTrackingTouch.
        activity.onStartTrackingTouch(seekBar);
        seekBar.setProgress(seekBar.getMax());
        assertEquals("240 min", text(activity, R.id.textView4));
        assertFalse(prefs.contains(LogicClass.DELTA_TIME));
        activity.onStopTrackingTouch(seekBar);
        assertEquals("240", prefs.getString(LogicClass.DELTA_TIME, null));

        // A fresh LogicClass must read 240 back from preferences, not from memory.
        AppHost.resetStatics();
        assertEquals(240, LogicClass.getInstance(app).getDeltaCurValue());
        long before = System.currentTimeMillis();
        LogicClass.getInstance(app).setResult("+2°C");
        long trigger = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().triggerAtTime;
        // 240 min is 14,400,000 ms, bounded as in the fetch-cycle alarm check.
        assertTrue(trigger >= before + 240 * 60 * 1000L && trigger <= System.currentTimeMillis() + 240 * 60 * 1000L);
    }

    @Test
    public void pullToRefreshAsksForFetchOrSwitchesOn() {
        prefs.edit().putBoolean(LogicClass.SWITCH_STATUS, true).commit();
        MainActivity activity = open();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // Set by hand, as a swipe would set it. The spinner must stay on after the refresh and
        // clear within 3 s of looper time.
        swipe.setRefreshing(true);
        activity.onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fetchAskedFor());
        assertTrue(swipe.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(swipe.isRefreshing());

        // With the switch off, a refresh turns the switch back on and also asks for a fetch.
        switchOf(activity).setChecked(false);
        activity.onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(switchOf(activity).isChecked());
        assertTrue(fetchAskedFor());
    }

    @Test
    public void menuItemOpensHelpDialog() {
        MainActivity activity = open();
        // RoboMenu lets the activity inflate its menu without a toolbar.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        // true means the activity handled the item.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.button_update)));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.helpText), shadowOf(dialog).getMessage().toString());
    }
}
