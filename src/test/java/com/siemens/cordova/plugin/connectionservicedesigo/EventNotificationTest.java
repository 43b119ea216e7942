package com.siemens.cordova.plugin.connectionservicedesigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.siemens.desigocc.desigocc;

import java.text.DateFormat;
import java.time.Instant;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.DesigoCcServer;

@RunWith(RobolectricTestRunner.class)
public class EventNotificationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private DesigoCcServer server;
    private ServiceController<ConnectionService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (server != null) server.stop();
    }

    @Test
    public void newEventsOfNotifiedCategoriesAreNotified() throws Exception {
        server = new DesigoCcServer(0, "Bearer token", 500);
        server.publish(event(1, 5, "First", "2026-12-10T08:00:00"));
        Host.reportBackground(context);
        service = Host.startService(context, Host.status(server, 60000, 60000));

        Host.awaitLog(context, "IDs: 1 ", 1);               // the open events, as the subscription sends them
        server.publish(event(3, 9, "Other category", "2026-12-10T09:00:00"));
        Host.awaitLog(context, "No new events to notify", 2);   // handled, as the first list was
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(4));

        server.publish(event(4, 5, "Smoke", "2026-12-10T09:30:00"));
        server.publish(event(5, 5, "Fire", "2026-12-10T10:15:30"));
        Notification notification = Host.awaitNotification(context, 4);
        assertEquals("Fire", notification.extras.getString(Notification.EXTRA_TITLE));
        String time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
                .format(Date.from(Instant.parse("2026-12-10T10:15:30Z")));
        assertEquals("Room 5 - " + time, notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("+1", notification.extras.getString(Notification.EXTRA_INFO_TEXT));

        // swiping the notification resets the counter
        service.withIntent(shadowOf(notification.deleteIntent).getSavedIntent()).startCommand(0, 2);
        manager.cancelAll();
        server.publish(event(6, 5, "Flood", "2026-12-10T11:00:00"));
        notification = Host.awaitNotification(context, 4);
        assertEquals("Flood", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNull(notification.extras.getString(Notification.EXTRA_INFO_TEXT));

        // tapping it opens the app
        service.withIntent(shadowOf(notification.contentIntent).getSavedIntent()).startCommand(0, 3);
        assertEquals(desigocc.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    static String event(int id, int category, String cause, String time) {
        return "{\"EventId\":" + id + ",\"CategoryId\":" + category + ",\"State\":\"Unprocessed\",\"CategoryDescriptor\":\"C"
                + category + "\",\"Cause\":\"" + cause + "\",\"SrcDescriptor\":\"Room " + id + "\",\"CreationTime\":\"" + time
                + "\",\"Commands\":[{\"Id\":\"Ack\"}]}";
    }
}
