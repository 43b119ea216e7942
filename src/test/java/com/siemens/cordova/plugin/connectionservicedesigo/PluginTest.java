/*
 * Drives the plugin through WebApp's bridge calls and through the activity's lifecycle. It checks
 * each answer's status prefix, "S01 " for success and "F09 " for failure, and the intents queued
 * for ConnectionService. Each test gets its own stub server on a system-chosen port and an
 * activity that is already set up. The start intent from the launch is cleared, so Host.nextStart
 * only sees what the test itself causes. A service that a test started is destroyed before the
 * server is stopped.
 */
package com.siemens.cordova.plugin.connectionservicedesigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.siemens.desigocc.desigocc;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.DesigoCcServer;

/** The web app's calls on the plugin "ConnectionService", and the activity's lifecycle, as they reach the service. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<desigocc> activity;
    private WebApp webApp;
    private DesigoCcServer server;
    private ServiceController<ConnectionService> service;

    @Before
    public void launch() throws Exception {
        // Port 0 lets the system pick a free port, and Host.status reads it back with getPort.
        server = new DesigoCcServer(0, "Bearer token", 500);
        activity = Robolectric.buildActivity(desigocc.class).setup();
        webApp = new WebApp(activity.get());
        // setup() already queued a running start for the service (see AppStartTest); dropping it
        // keeps the later nextStart calls aligned with the test's own actions.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        // Only saveStatus and lifecycle tests leave service null, because they never build the
        // service.
        if (service != null) service.destroy();
        server.stop();
    }

    @Test
    public void saveStatusStoresStatusAndReloadsService() throws Exception {
        String status = Host.status(server, 60000, 60000);
        assertTrue(webApp.exec("ConnectionService", "saveStatus", "[" + status + "]").startsWith("S01 "));

        // The file must hold the argument as JSONObject serialises it, not the raw text the web
        // app sent.
        assertEquals(new JSONObject(status).toString(), ConnectionService.readFile(app.openFileInput("serviceStatus"), "UTF-8"));
        Intent started = Host.nextStart(app, ConnectionService.class);
        assertTrue(started.getBooleanExtra("reload", false));
        assertEquals("running", started.getStringExtra("appStatus"));

        // An argument that is not a JSON object is refused with F09, and no start intent is
        // queued.
        assertTrue(webApp.exec("ConnectionService", "saveStatus", "[\"not a status\"]").startsWith("F09 "));
        assertEquals(null, Host.nextStart(app, ConnectionService.class));
    }

    @Test
    public void loadConnectionStatusAnswersWhatTheServiceSaved() throws Exception {
        // Before the service has written a connection status there is nothing to load, so the
        // plugin answers F09.
        assertTrue(webApp.exec("ConnectionService", "loadConnectionStatus", "[]").startsWith("F09 "));

        service = Host.startService(app, Host.status(server, 60000, 60000));
        String answer = webApp.exec("ConnectionService", "loadConnectionStatus", "[]");
        assertTrue(answer.startsWith("S01 "));
        // Parsing starts at the first brace, which skips the "S01 <callbackId> " prefix of the
        // bridge message.
        JSONObject status = new JSONObject(answer.substring(answer.indexOf('{')));
        assertEquals("serverAvailable", status.getString("lastConnectionStatus"));
        assertTrue(status.getLong("lastLoginTime") > 0);
    }

    @Test
    public void logoutStopsServiceAndRevokesToken() throws Exception {
        service = Host.startService(app, Host.status(server, 60000, 60000));
        Host.awaitLog(app, "Subscription result code: 200", 1);
        activity.pause();                                 // the service restarts its connection in the background
        // The intent queued by the pause is handed to the service by hand, and the second
        // subscription at 200 proves that the reconnection happened.
        service.withIntent(Host.nextStart(app, ConnectionService.class)).startCommand(0, 2);
        activity.resume();
        // The intent queued by the resume is only drained so that the logout's intent is the next
        // one found.
        Host.nextStart(app, ConnectionService.class);
        Host.awaitLog(app, "Subscription result code: 200", 2);

        assertTrue(webApp.exec("ConnectionService", "logout", "[]").startsWith("S01 "));
        assertFalse(new File(app.getFilesDir(), "serviceStatus").exists());
        Intent loggedOut = Host.nextStart(app, ConnectionService.class);
        assertEquals("loggedOut", loggedOut.getStringExtra("appStatus"));

        // The loggedOut intent is delivered while the app is reported in the background. The
        // service then posts notification 1, stops itself and deletes connectionStatus.
        Host.reportBackground(app);
        service.withIntent(loggedOut).startCommand(0, 3);
        Notification notification = Host.awaitNotification(app, 1);
        assertEquals("App logged out", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(new File(app.getFilesDir(), "connectionStatus").exists());
        // The stub records the token deletion, which may come after the stop, so the test polls
        // for it.
        Host.await(() -> server.isTokenRevoked() ? true : null, "DELETE /api/token");
        // publish returns how many connections received the event; polling until it returns 0
        // shows that every subscription was closed.
        Host.await(() -> server.publish(Host.event(1, 5, "After logout", "2026-12-10T08:00:00")) == 0 ? true : null,
                "every connection aborted");
    }

    @Test
    public void lifecycleReachesService() {
        activity.pause();
        Intent paused = Host.nextStart(app, ConnectionService.class);
        assertEquals("stopped", paused.getStringExtra("appStatus"));
        // A pause is marked with serviceStartedInBackground, which is how it differs from the
        // destroy's stopped intent below.
        assertTrue(paused.getBooleanExtra("serviceStartedInBackground", false));

        activity.resume();
        assertEquals("running", Host.nextStart(app, ConnectionService.class).getStringExtra("appStatus"));

        activity.pause().stop().destroy();
        Host.nextStart(app, ConnectionService.class);  // the pause
        // After the pause's intent is skipped, the next intent for the service carries stopped
        // without the background flag.
        Intent destroyed = Host.nextStart(app, ConnectionService.class);
        assertNotNull(destroyed);
        assertEquals("stopped", destroyed.getStringExtra("appStatus"));
        assertFalse(destroyed.hasExtra("serviceStartedInBackground"));
    }
}
