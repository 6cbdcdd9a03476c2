/*
 * Drives the fetch cycle end to end. setUp resets statics and stores the switch as on with a
 * previous reading of "+1°C". A test sends the broadcast the alarm would send, and AppHost runs
 * the WorkingService this starts against a local server. The test then checks the stored reading,
 * the screen, the notification and the next alarm. The server field holds whichever server is
 * still running, so tearDown can stop it; tests that stop their own server null the field.
 */
package com.ut.my.weathernsuruutapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.ut.my.weathernsuruutapp.activities.MainActivity;
import com.ut.my.weathernsuruutapp.logic.LogicClass;
import com.ut.my.weathernsuruutapp.services.NotificationButtonListener;
import com.ut.my.weathernsuruutapp.services.ServerStartUpReceiver;
import com.ut.my.weathernsuruutapp.services.WorkingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 2, 3, 4 and 8: the fetch cycle from the receiver to the screen, notification and alarm. */
@RunWith(RobolectricTestRunner.class)
public class FetchCycleTest {

    private Application app;
    private SharedPreferences prefs;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.resetStatics();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(LogicClass.APP_PREFERENCES, Context.MODE_PRIVATE);
        // commit writes synchronously, so the receiver and activity see these values. The "+1°C"
        // seed lets the failed-fetch test show the old reading survives.
        prefs.edit().putBoolean(LogicClass.SWITCH_STATUS, true).putString(LogicClass.LAST_VALUE, "+1°C").commit();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static String weatherXml(String current) {
        return "<?xml version=\"1.0\"?><weather><current>" + current + "</current></weather>";
    }

    /** Starts ServerStartUpReceiver as the alarm does and runs what it starts. */
    private int fetchFromAlarm() throws InterruptedException {
        // An explicit intent to the receiver class, the same target that the scheduled alarm
        // carries (checked below).
        app.sendBroadcast(new Intent(app, ServerStartUpReceiver.class));
        return AppHost.runStartedServices();
    }

    private String lastValue() {
        return prefs.getString(LogicClass.LAST_VALUE, null);
    }

    @Test
    public void fetchUpdatesScreenNotificationAndSchedulesNextAlarm() throws Exception {
        server = AppHost.weatherServer(weatherXml("12.5"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taken before the fetch, so it gives a lower bound for the alarm time.
        long before = System.currentTimeMillis();

        assertEquals(1, fetchFromAlarm());

        assertEquals("+12.5°C", lastValue());
        assertEquals("+12.5°C", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        View notification = AppHost.notificationView();
        assertEquals("+12.5°C", ((TextView) notification.findViewById(R.id.weather_val)).getText().toString());
        assertEquals(View.GONE, notification.findViewById(R.id.fail_load).getVisibility());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The default interval is 60 min, so the trigger must fall within 3,600,000 ms after the
        // fetch. For example, before = 1,000 gives a trigger of at least 3,601,000 and at most the
        // current time plus 3,600,000.
        long inOneHour = before + 60 * 60 * 1000L;
        assertTrue(alarm.triggerAtTime >= inOneHour && alarm.triggerAtTime <= System.currentTimeMillis() + 60 * 60 * 1000L);
        assertEquals(ServerStartUpReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // WorkingService stopped itself once its result landed.
        assertEquals(WorkingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        server.stop(0);
        // A new server means a new port, and weatherServer points the proxy at it. A negative
        // reading gets no added plus sign.
        server = AppHost.weatherServer(weatherXml("-3"));
        assertEquals(1, fetchFromAlarm());
        assertEquals("-3°C", lastValue());
    }

    @Test
    public void failedFetchKeepsReadingAndShowsWarningAfterRecreation() throws Exception {
        // Starting then stopping leaves the proxy pointing at a closed port, so the fetch cannot
        // connect.
        server = AppHost.weatherServer("");
        server.stop(0);
        server = null;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(1, fetchFromAlarm());

        assertEquals("+1°C", lastValue());
        assertEquals(View.VISIBLE, AppHost.notificationView().findViewById(R.id.fail_load).getVisibility());
        // The new instance can only show the warning from state that outlives the old one.
        controller.recreate();
        MainActivity activity = controller.get();
        assertEquals("+1°C", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertEquals(app.getString(R.string.ConnectingProblem),
                ((TextView) activity.findViewById(R.id.View3)).getText().toString());
    }

    @Test
    public void readingRules() throws Exception {
        // Each pair is a response and the stored value expected. Zero gets no sign, while a
        // non-numeric or missing <current> falls back to "0°C".
        String[][] cases = {
                {weatherXml("12.5"), "+12.5°C"},
                {weatherXml("-3"), "-3°C"},
                {weatherXml("0"), "0°C"},
                {weatherXml("n/a"), "0°C"},
                {"<weather><today>5</today></weather>", "0°C"},
        };
        for (String[] c : cases) {
            // One server per case, stopped before the assertion. c[0] serves as the failure
            // message, naming the case.
            server = AppHost.weatherServer(c[0]);
            fetchFromAlarm();
            server.stop(0);
            assertEquals(c[0], c[1], lastValue());
        }
        // Every server is already stopped, so tearDown must skip them.
        server = null;
    }

    @Test
    public void receiverStartsServiceOnlyWhenSwitchIsStoredOn() {
        // An implicit ACTION_A broadcast. The receiver starts WorkingService only while the stored
        // switch is on.
        app.sendBroadcast(new Intent(LogicClass.ACTION_A));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WorkingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        prefs.edit().putBoolean(LogicClass.SWITCH_STATUS, false).commit();
        app.sendBroadcast(new Intent(LogicClass.ACTION_A));
        shadowOf(Looper.getMainLooper()).idle();
        // The earlier getNextStartedService call consumed the first start, so null here means no
        // new start was recorded.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notificationButtonAsksForFetchWhenOnAndIdle() {
        // While the connection flag is set, the button starts nothing. Once it is cleared, a press
        // asks for a fetch.
        LogicClass.getInstance(app).setIsConnectionOpen(true);
        app.sendBroadcast(new Intent(app, NotificationButtonListener.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        LogicClass.getInstance(app).setIsConnectionOpen(false);
        app.sendBroadcast(new Intent(app, NotificationButtonListener.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
