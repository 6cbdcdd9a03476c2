/*
 * Test helper that does the platform's part where Robolectric only records it. resetStatics clears
 * the app's static state, so a test does not inherit the singleton or flags that an earlier test
 * left behind. weatherServer starts a local HTTP server and routes plain-HTTP traffic to it
 * through the JVM proxy properties. runStartedServices then runs each recorded WorkingService
 * start until its fetch ends, and notificationView turns the posted notification into real views.
 * Tests call them in that order.
 */
package com.ut.my.weathernsuruutapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;
import com.ut.my.weathernsuruutapp.activities.MainActivity;
import com.ut.my.weathernsuruutapp.logic.LogicClass;
import com.ut.my.weathernsuruutapp.services.WorkingService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part where Robolectric only records it: runs the services that the app started
 * and lets their fetch finish. Shared by the tests and AppStart.
 */
public final class AppHost {

    private AppHost() {
    }

    /** The app's statics outlive a Robolectric test. */
    public static void resetStatics() throws ReflectiveOperationException {
        // Clearing _instance makes the next LogicClass.getInstance build a new object, which
        // rereads what is stored. The seek-bar test relies on this. Public fields are set
        // directly; private ones go through setStatic.
        setStatic(LogicClass.class, "_instance", null);
        setStatic(MainActivity.class, "_this", null);
        setStatic(MainActivity.class, "isConnectProblem", false);
        MainActivity.isActive = false;
        WorkingService.isUpdate = true;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField looks only at fields declared on this class, not inherited ones, and a
        // wrong name throws NoSuchFieldException. set(null, …) works only for static fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A weather server on 127.0.0.1 that answers every request with the given document. */
    public static HttpServer weatherServer(String xml) throws IOException {
        // Port 0 lets the OS choose a free port. It is read back below for the proxy setting.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = xml.getBytes(StandardCharsets.UTF_8);
            // A zero length, as with an empty document, makes HttpExchange use chunked encoding
            // rather than an empty body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // These JVM-wide properties send every plain-http URL connection to this server whatever
        // host the app names, so context "/" answers every path. The next call overwrites them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /**
     * Delivers pending broadcasts, then runs each service that the app started until its result
     * has landed. Returns how many were run.
     */
    public static int runStartedServices() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Delivers broadcasts sent so far, so that their receivers have recorded their service
        // starts before the loop reads them.
        shadowOf(Looper.getMainLooper()).idle();
        int started = 0;
        Intent intent;
        // getNextStartedService removes the intent it returns, so each start runs once. Starts
        // recorded during a run are picked up on later rounds.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(WorkingService.class, intent).create().startCommand(0, ++started);
            // Waits at most 400 × 25 ms, about 10 s of real time, for the connection flag to drop.
            // Each round also advances the main looper by 100 ms so that work posted from the
            // fetch runs. On timeout the loop moves on without failing.
            for (int i = 0; i < 400 && LogicClass.getInstance(app).getIsConnectionOpen(); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        return started;
    }

    /** The posted notification's view, as the status bar would show it; null when none is posted. */
    public static View notificationView() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only notification id 1 is looked up.
        Notification notification = shadowOf(manager).getNotification(1);
        // Inflating the RemoteViews into a parent gives views that findViewById can search.
        return notification == null ? null : notification.contentView.apply(app, new FrameLayout(app));
    }
}
