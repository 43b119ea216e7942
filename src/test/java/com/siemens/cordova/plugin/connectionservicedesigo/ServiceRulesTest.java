/*
 * Checks the service's own behaviour by starting ConnectionService directly, with the app reported
 * in the background and a stub server behind it. Each test then waits on log lines, notifications,
 * the connectionStatus file, alarms, wake locks or broadcast receivers. The tests use fixed
 * notification ids: 1 for logged out, 2 for server available, 3 for server not available, 4 for
 * events and 5 for the auto-logout announcement. The service and the server are torn down after
 * every test.
 */
package com.siemens.cordova.plugin.connectionservicedesigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.siemens.desigocc.desigocc;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.DesigoCcServer;

/** The service's own rules: event notifications, server availability, expired session, auto-logout, watchdog, time tick. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DesigoCcServer server;
    private ServiceController<ConnectionService> service;

    @After
    public void tearDown() {
        // Both checks are needed because the watchdog test builds neither, and
        // stoppedConnectionDoesNotRetry destroys the service itself and sets it to null.
        if (service != null) service.destroy();
        if (server != null) server.stop();
    }

    @Test
    public void newEventsOfNotifiedCategoriesAreNotified() throws Exception {
        server = new DesigoCcServer(0, "Bearer token", 500);
        // Event 1 is published before the service starts, so it reaches the service in the first
        // list the subscription sends, not as a new event.
        server.publish(Host.event(1, 5, "First", "2026-12-10T08:00:00"));
        startService(Host.status(server, 60000, 60000));

        // The trailing space keeps IDs such as 10 or 12 from matching.
        Host.awaitLog(app, "IDs: 1 ", 1);               // the open events, as the subscription sends them
        server.publish(Host.event(3, 9, "Other category", "2026-12-10T09:00:00"));
        Host.awaitLog(app, "No new events to notify", 2);   // handled, as the first list was
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Category 9 is not in notificationCategories, so the event notification 4 must not exist.
        assertNull(shadowOf(manager).getNotification(4));

        server.publish(Host.event(4, 5, "Smoke", "2026-12-10T09:30:00"));
        server.publish(Host.event(5, 5, "Fire", "2026-12-10T10:15:30"));
        Notification notification = Host.awaitNotification(app, 4);
        // Smoke and Fire arrive close together. Notification 4 shows the latest cause as its
        // title, and its info text "+1" counts the one further event.
        assertEquals("Fire", notification.extras.getString(Notification.EXTRA_TITLE));
        // The trailing Z makes the expected time UTC, formatted with a short date and a medium
        // time in the default locale and time zone, as the service's text is expected to be.
        String time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
                .format(Date.from(Instant.parse("2026-12-10T10:15:30Z")));
        assertEquals("Room 5 - " + time, notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("+1", notification.extras.getString(Notification.EXTRA_INFO_TEXT));

        // swiping the notification resets the counter
        service.withIntent(shadowOf(notification.deleteIntent).getSavedIntent()).startCommand(0, 2);
        // Cancelling the notifications makes awaitNotification wait for a new post, instead of
        // returning the old notification at once.
        manager.cancelAll();
        server.publish(Host.event(6, 5, "Flood", "2026-12-10T11:00:00"));
        notification = Host.awaitNotification(app, 4);
        assertEquals("Flood", notification.extras.getString(Notification.EXTRA_TITLE));
        // After the reset a single event shows no counter, so the info text is null.
        assertNull(notification.extras.getString(Notification.EXTRA_INFO_TEXT));

        // tapping it opens the app
        service.withIntent(shadowOf(notification.contentIntent).getSavedIntent()).startCommand(0, 3);
        assertEquals(desigocc.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverGoneAndBackIsNotified() throws Exception {
        server = new DesigoCcServer(0, "Bearer token", 500);
        // The port is kept so the server can be restarted where the status URL points.
        int port = server.getPort();
        // A short availabilityTimeout of 1000 and a reconnectionInterval of 500 keep the outage
        // and the reconnection attempts inside await's 15 s.
        startService(Host.status(server, 1000, 500));
        Host.awaitLog(app, "Subscription result code: 200", 1);

        server.stop();
        Notification gone = Host.awaitNotification(app, 3);
        assertTrue(gone.extras.getString(Notification.EXTRA_TEXT).startsWith("Server not available since "));
        assertEquals("serverNotAvailable", connectionStatus().getString("lastConnectionStatus"));
        assertTrue(shadowOf(gone.contentIntent).isActivityIntent());
        Host.awaitLog(app, "Reconnection attempt after 500ms", 1);
        // The 250 ms pause lets the attempt finish before the idle executor threads are counted;
        // the count after four attempts must be the same.
        Thread.sleep(250);
        long timerThreads = idleTimerThreads();
        Host.awaitLog(app, "Reconnection attempt after 500ms", 4);
        Thread.sleep(250);
        assertEquals(timerThreads, idleTimerThreads());   // no executor left behind by an attempt

        // A new server on the same port lets the next reconnection attempt succeed, which the
        // service reports with notification 2.
        server = new DesigoCcServer(port, "Bearer token", 500);
        Notification back = Host.awaitNotification(app, 2);
        assertTrue(back.extras.getString(Notification.EXTRA_TEXT).startsWith("Server available since "));
        assertEquals("serverAvailable", connectionStatus().getString("lastConnectionStatus"));
    }

    @Test
    public void stoppedConnectionDoesNotRetry() throws Exception {
        server = new DesigoCcServer(0, "Bearer token", 500);
        String status = Host.status(server, 60000, 60000);
        server.stop();   // refused: the negotiate fails at once
        startService(status);
        Host.awaitLog(app, "Connection error - 0", 1);
        Thread.sleep(200);   // the error's handling has ended: the retry is due in 2 s
        // The service is destroyed during the 2 s wait before its retry. If its timer survived the
        // destroy, a second "Starting connection" would appear.
        service.destroy();
        service = null;
        Thread.sleep(2500);   // past the retry after an error
        assertEquals(1, Host.logCount(app, "Starting connection"));
    }

    @Test
    public void refusedAuthorizationLogsOut() throws Exception {
        // The server expects a different token from the one in the status, so the service's login
        // is refused.
        server = new DesigoCcServer(0, "Bearer another", 500);
        startService(Host.status(server, 60000, 60000));

        Notification notification = Host.awaitNotification(app, 1);
        assertEquals("App logged out", notification.extras.getString(Notification.EXTRA_TITLE));
        // The stop happens off the test thread, so the test polls for it instead of asserting at
        // once.
        Host.await(() -> shadowOf(service.get()).isStoppedBySelf() ? true : null, "service stop");
        assertFalse(new File(app.getFilesDir(), "connectionStatus").exists());
    }

    @Test
    public void loginOlderThanTwoDaysAnnouncesAutoLogout() throws Exception {
        server = new DesigoCcServer(0, "Bearer token", 500);
        // The last login is set three days back, which is past the two-day limit, so the service
        // announces the auto-logout with notification 5.
        loggedInThreeDaysAgo();
        startService(Host.status(server, 60000, 60000));

        Notification notification = Host.awaitNotification(app, 5);
        assertEquals("Logout", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void autoLogoutWithoutTranslationsStillCounts() throws Exception {
        server = new DesigoCcServer(0, "Bearer token", 500);
        loggedInThreeDaysAgo();
        // A locale with no translations must still lead to the logout countdown, as the log line
        // shows.
        startService(Host.status(server, 60000, 60000).replace("en-US", "xx-XX"));
        Host.awaitLog(app, "Logging out in 3 minutes", 1);
    }

    @Test
    public void watchdogRearmsAndStartsConnectionService() {
        ServiceController<WatchdogService> watchdog = Robolectric.buildService(WatchdogService.class).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The equality depends on Robolectric's simulated clock staying still between the
        // watchdog's read and this one.
        assertEquals(SystemClock.elapsedRealtime() + 20000, alarm.triggerAtTime);
        assertTrue(Host.nextStart(app, ConnectionService.class).getBooleanExtra("watchdog", false));

        // A stop extra cancels the watchdog's alarm and makes the watchdog stop itself.
        watchdog.withIntent(new Intent().putExtra("stop", true)).startCommand(0, 2);
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(shadowOf(watchdog.get()).isStoppedBySelf());
    }

    @Test
    public void timeTickRestartsServiceOutOfForeground() throws Exception {
        server = new DesigoCcServer(0, "Bearer token", 500);
        startService(Host.status(server, 60000, 60000));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ConnectionService.class);
        running.foreground = false;
        PowerManager.WakeLock firstWakeLock = ShadowPowerManager.getLatestWakeLock();
        // The service is reported as running but not in the foreground, which is the case the
        // TIME_TICK receiver reacts to.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // The queue is cleared so the only ConnectionService intent found afterwards is the
        // receiver's restart.
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // The broadcast is delivered on the main looper, so the receiver only runs once the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();

        Intent restart = Host.nextStart(app, ConnectionService.class);
        assertTrue(restart.getBooleanExtra("timetick", false));
        assertEquals("running", restart.getStringExtra("appStatus"));

        service.withIntent(restart).startCommand(0, 2);
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        // Handling the restart releases the wake lock taken at the first start and keeps the
        // service in the foreground.
        assertFalse(firstWakeLock.isHeld());
        // Exactly one TIME_TICK receiver remains, so the restart does not register a second one.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).size());
    }

    private void startService(String status) throws Exception {
        // The background is reported before the start, so the service begins in the state that
        // these rules apply to.
        Host.reportBackground(app);
        service = Host.startService(app, status);
    }

    private void loggedInThreeDaysAgo() throws Exception {
        try (FileOutputStream out = app.openFileOutput("connectionStatus", Context.MODE_PRIVATE)) {
            // 3 * 86400000 ms is three days, which puts lastLoginTime beyond the two-day limit.
            out.write(("{\"lastConnectionStatus\":\"serverAvailable\",\"lastEventsStatus\":\"quiet\","
                    + "\"lastUnavailabilityTime\":0,\"lastLoginTime\":" + (System.currentTimeMillis() - 3 * 86400000L) + "}").getBytes());
        }
    }

    /** Threads of executors waiting for their next task. */
    private static long idleTimerThreads() {
        // Idle workers of a ScheduledThreadPoolExecutor block in DelayedWorkQueue.take, so this
        // counts the executors that are waiting for work.
        return Thread.getAllStackTraces().values().stream().filter(t -> Arrays.toString(t).contains("DelayedWorkQueue.take")).count();
    }

    private JSONObject connectionStatus() throws Exception {
        return new JSONObject(ConnectionService.readFile(app.openFileInput("connectionStatus"), "UTF-8"));
    }
}
