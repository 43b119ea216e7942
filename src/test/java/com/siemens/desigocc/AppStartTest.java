/*
 * Checks the launch of the activity. A normal setup loads the bundled start page, queues a
 * ConnectionService start with appStatus running and registers a TIME_TICK receiver. Launching
 * with the extra cdvStartInBackground sends the task to the back right after create.
 */
package com.siemens.desigocc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.siemens.cordova.plugin.connectionservicedesigo.ConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchLoadsStartPageAndStartsServiceFromPlugin() {
        desigocc activity = Robolectric.buildActivity(desigocc.class).setup().get();

        // The WebView is the first child of the content view, which is the same lookup WebApp
        // uses.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());

        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ConnectionService.class.getName(), started.getComponent().getClassName());
        assertEquals("running", started.getStringExtra("appStatus"));
        // The TIME_TICK receiver is registered on the application, so the check is made on the
        // application rather than the activity.
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_TIME_TICK)));
    }

    @Test
    public void startInBackgroundMovesTaskToBack() {
        Intent intent = new Intent().putExtra("cdvStartInBackground", true);
        // Only create() is run, because moving the task to back happens during creation.
        ActivityController<desigocc> controller = Robolectric.buildActivity(desigocc.class, intent).create();
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
    }
}
