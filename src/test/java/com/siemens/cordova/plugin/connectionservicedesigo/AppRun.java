package com.siemens.cordova.plugin.connectionservicedesigo;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.siemens.desigocc.desigocc;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app in Robolectric, its Android host here (not one of the tests: the README's start command).
 * Opens desigocc, logs in by handing the plugin's saveStatus the status JSON of the file -Dstatus, sends the
 * app to the background and for -Dseconds does Android's part: each intent that the app starts goes to its
 * service, one instance per service class. Prints each notification and the service's log; at the end the
 * app comes back and logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * This holds the last notification object per id, so a notification is printed once per post,
     * not once per step.
     */
    private final Map<Integer, Notification> shown = new HashMap<>();
    /**
     * The byte offset of desigoServiceLog.txt that has already been printed.
     */
    private long logPrinted;
    /**
     * One counter across all services, so every start command gets a new id.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        // The path comes from -Dstatus and defaults to status.example.json. The file is read as
        // UTF-8 and must hold one JSON status object.
        String status = new String(Files.readAllBytes(Paths.get(System.getProperty("status", "status.example.json"))), StandardCharsets.UTF_8);
        // -Dseconds defaults to 120, so the background phase ends 120000 ms after this line.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 120);

        ActivityController<desigocc> activity = Robolectric.buildActivity(desigocc.class).setup();
        WebApp webApp = new WebApp(activity.get());
        // The activity's launch has already started the service. This step delivers that intent,
        // so the service exists before saveStatus reloads it.
        step();
        // The arguments go in as a JSON array, so the status object is wrapped in brackets.
        System.out.println("[app] saveStatus answered " + webApp.exec("ConnectionService", "saveStatus", "[" + status + "]"));
        // Ten steps 200 ms apart give the service about 2 s to act on the reload intent before the
        // app leaves the foreground.
        for (int i = 0; i < 10; i++) {
            step();
            Thread.sleep(200);
        }
        activity.pause().stop();
        // An empty process list makes the app count as not in the foreground.
        Host.reportBackground(app);
        System.out.println("[app] in the background");
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(200);
        }

        activity.restart().resume();
        // This is the reverse of reportBackground: one process of this package, marked foreground.
        // It must be set before logout, so the service sees the app as in front.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 0, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        System.out.println("[app] back in the foreground; logout answered " + webApp.exec("ConnectionService", "logout", "[]"));
        for (int i = 0; i < 10; i++) {
            step();
            Thread.sleep(200);
        }
        // The last step delivers the intents that the pause, stop and destroy start.
        activity.pause().stop().destroy();
        step();
    }

    /** Services that stopped themselves are destroyed, as Android does; what they showed is printed first. */
    private void removeStopped() throws Exception {
        List<ServiceController<? extends Service>> stopped = new ArrayList<>();
        for (ServiceController<? extends Service> service : services.values()) {
            if (shadowOf(service.get()).isStoppedBySelf()) stopped.add(service);
        }
        // Printing comes before destroying, so what a stopping service posted is seen before
        // destroy can remove it.
        print();
        for (ServiceController<? extends Service> service : stopped) service.destroy();
        // Removing from the values view also removes the map entries. The next intent for that
        // class then creates a fresh instance.
        services.values().removeAll(stopped);
    }

    /** Prints each notification posted since the last call, and the new lines of the service's log. */
    private void print() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            // put returns the previous object for the id. If it is the same object, it was already
            // printed. Notifications without a title are not printed.
            if (shown.put(posted.getId(), n) != n && n.extras.getString(Notification.EXTRA_TITLE) != null) {
                System.out.println("[notification " + posted.getId() + "] " + n.extras.getString(Notification.EXTRA_TITLE) + " | "
                        + n.extras.getString(Notification.EXTRA_TEXT) + " | " + n.extras.getString(Notification.EXTRA_INFO_TEXT));
            }
        }

        File log = new File(app.getFilesDir(), "desigoServiceLog.txt");
        // A log shorter than the printed offset was replaced or cut, so reading starts again from
        // 0.
        if (log.length() < logPrinted) logPrinted = 0;
        if (log.length() > logPrinted) {
            try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
                // The new part is read in one array. The int cast holds only while it stays under
                // 2 GB.
                byte[] bytes = new byte[(int) (file.length() - logPrinted)];
                file.seek(logPrinted);
                file.readFully(bytes);
                logPrinted += bytes.length;
                // Every line that begins with "[" gets the prefix "[log] ", which sets the
                // service's lines apart from the host's.
                System.out.print(new String(bytes, StandardCharsets.UTF_8).replaceAll("(?m)^\\[", "[log] ["));
            }
        }
    }

    /** Android's part: each started intent goes to its service. */
    @SuppressWarnings("unchecked")
    private void step() throws Exception {
        // The main looper runs first, so work posted there has queued its start intents before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        removeStopped();
        Intent intent;
        // getNextStartedService consumes the queue. Intents started while a service handles one
        // are picked up in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            // The first intent for a class creates its service. Later ones go to the same
            // instance, as Android does for a running service.
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // A service may stop itself on this very intent. It is removed before the next intent
            // arrives.
            removeStopped();
        }
    }
}
