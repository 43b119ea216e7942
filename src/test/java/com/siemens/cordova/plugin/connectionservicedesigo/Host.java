/*
 * Stands in for Android and the web app in the service tests. It builds a status JSON that points
 * at a stub server, writes it to the private file serviceStatus and starts ConnectionService with
 * the plugin's intent. It also drains Robolectric's queue of started services and reports the app
 * as backgrounded by emptying the running-process list. The waiting helpers poll every 50 ms for
 * up to 15 s and fail the test on timeout. The log helpers count occurrences of a text in
 * desigoServiceLog.txt under the app's files directory.
 */
package com.siemens.cordova.plugin.connectionservicedesigo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import stubs.DesigoCcServer;

/** What the tests do in Android's place: the status the web app saves, the process state, waiting. */
final class Host {

    /**
     * authHeader must match the token the stub server was built with, and serverBaseUrl carries
     * the stub's actual port. notificationCategories [5] limits notified events to CategoryId 5,
     * which ServiceRulesTest checks with a category 9 event. reconnectionInterval is in
     * milliseconds: with 500 the service logs "Reconnection attempt after 500ms".
     */
    static String status(DesigoCcServer server, int availabilityTimeout, int reconnectionInterval) {
        return "{\"authHeader\":\"Bearer token\",\"serverBaseUrl\":\"http://localhost:" + server.getPort()
                + "\",\"availabilityTimeout\":" + availabilityTimeout + ",\"locale\":\"en-US\",\"notificationCategories\":[5],"
                + "\"reconnectionInterval\":" + reconnectionInterval + "}";
    }

    /** Saves the status as the plugin's saveStatus does and starts the service with the plugin's intent. */
    static ServiceController<ConnectionService> startService(Context context, String status) throws Exception {
        // The file is written before the service is built, in the same order as the plugin, which
        // stores the status before it sends its intent.
        try (FileOutputStream out = context.openFileOutput("serviceStatus", Context.MODE_PRIVATE)) {
            out.write(status.getBytes(StandardCharsets.UTF_8));
        }
        // The extras reload=true and appStatus=running are those that PluginTest asserts
        // saveStatus sends. The service is created and then started with startId 1, so callers
        // that deliver further intents use 2, 3 and so on.
        return Robolectric.buildService(ConnectionService.class,
                new Intent(context, ConnectionService.class).putExtra("reload", true).putExtra("appStatus", "running"))
                .create().startCommand(0, 1);
    }

    /** The next intent that started the given service, skipping those for other services. */
    static Intent nextStart(Context context, Class<?> service) {
        Intent intent;
        // Each call pops an intent off Robolectric's queue, so intents for other services are
        // consumed and lost. The loop returns null once the queue is empty, which PluginTest uses
        // to assert that no start happened.
        while ((intent = shadowOf((Application) context.getApplicationContext()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        return null;
    }

    /**
     * An empty process list means the app's process is not reported as running. AppRun undoes this
     * by setting a single process with IMPORTANCE_FOREGROUND.
     */
    static void reportBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.emptyList());
    }

    /** Waits until the service's log holds the text the given number of times. */
    static void awaitLog(Context context, String text, int times) throws Exception {
        await(() -> {
            try {
                // A read that fails, for example while the service is writing, counts as not yet
                // and the polling goes on.
                return logCount(context, text) >= times ? text : null;
            } catch (Exception e) {
                return null;
            }
        }, "log line " + text);
    }

    /** How many times the service's log holds the text. */
    static int logCount(Context context, String text) throws Exception {
        File log = new File(context.getFilesDir(), "desigoServiceLog.txt");
        // The limit -1 keeps trailing empty pieces, so a text at the very end still counts. For
        // example, "a X b X" split on "X" gives three pieces, so the count is 2; without -1 it
        // would be 1. Pattern.quote makes "+" or "." match literally, and a missing log counts 0.
        return log.exists() ? Files.readString(log.toPath()).split(Pattern.quote(text), -1).length - 1 : 0;
    }

    static Notification awaitNotification(Context context, int id) throws Exception {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification returns null until the service posts that id, which keeps await polling.
        return await(() -> shadowOf(manager).getNotification(id), "notification " + id);
    }

    /**
     * fail throws an AssertionError, so the return null after it is only there for the compiler.
     */
    static <T> T await(Supplier<T> condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            T value = condition.get();
            if (value != null) return value;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
        return null;
    }

    /** An event as the Desigo CC server sends it. */
    static String event(int id, int category, String cause, String time) {
        // SrcDescriptor "Room <id>" is the text that ServiceRulesTest expects in the event
        // notification, and Cause becomes its title.
        return "{\"EventId\":" + id + ",\"CategoryId\":" + category + ",\"State\":\"Unprocessed\",\"CategoryDescriptor\":\"C"
                + category + "\",\"Cause\":\"" + cause + "\",\"SrcDescriptor\":\"Room " + id + "\",\"CreationTime\":\"" + time
                + "\",\"Commands\":[{\"Id\":\"Ack\"}]}";
    }
}
