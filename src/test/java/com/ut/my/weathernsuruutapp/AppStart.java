/*
 * Prints one snapshot of the app after a launcher-style start. It builds MainActivity through its
 * lifecycle and runs the fetch that the start asked for. It then prints the reading, the warning,
 * the switch, the interval and the notification. It neither resets statics nor starts a weather
 * server, so the fetch goes wherever the http proxy properties point.
 */
package com.ut.my.weathernsuruutapp;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.ut.my.weathernsuruutapp.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric as the launcher would, lets the fetch that it asks for finish, and
 * prints the screen and the notification. Not part of the test run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // setup() runs create, start, resume and visible. A first start asks for a fetch, and the
        // next line runs it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.runStartedServices();
        System.out.println("Screen: " + text(activity.findViewById(R.id.textView)));
        System.out.println("Warning: " + text(activity.findViewById(R.id.View3)));
        System.out.println("Switch: " + (((Switch) activity.findViewById(R.id.switchLinear)).isChecked() ? "on" : "off"));
        System.out.println("Interval: " + text(activity.findViewById(R.id.textView4)));
        View notification = AppHost.notificationView();
        if (notification == null) {
            System.out.println("Notification: none");
            return;
        }
        // A visible fail_load marks a failed update. In that case the time in up_time is not
        // printed.
        boolean failed = notification.findViewById(R.id.fail_load).getVisibility() == View.VISIBLE;
        System.out.println("Notification: " + text(notification.findViewById(R.id.weather_val))
                + (failed ? " (update failed)" : " (updated " + text(notification.findViewById(R.id.up_time)) + ")"));
    }

    /**
     * Every id passed here must be a TextView or a subclass such as Switch, otherwise the cast
     * throws.
     */
    private static CharSequence text(View view) {
        return ((TextView) view).getText();
    }
}
