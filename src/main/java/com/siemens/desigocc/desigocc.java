/*
 * Initializes Cordova, moves the task to the back when started with the cdvStartInBackground
 * extra, registers a StartupReceiver for minute time ticks, then loads the configured start page.
 */
package com.siemens.desigocc;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

//Main activity instance
public class desigocc extends CordovaActivity
{
    StartupReceiver tickReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        super.init();

        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false))
            moveTaskToBack(true);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        tickReceiver = new StartupReceiver();
        // ACTION_TIME_TICK only reaches receivers registered in code, not ones declared in the
        // manifest.
        registerReceiver(tickReceiver, intentFilter);

        // Start page configured in config.xml
        loadUrl(Config.getStartUrl());
    }

    @Override
    public boolean isDestroyed() {

        if(tickReceiver!=null) {
            unregisterReceiver(tickReceiver);
            // Clearing the field makes later isDestroyed calls skip unregistering, which would
            // throw for an already unregistered receiver.
            tickReceiver = null;
        }
        return super.isDestroyed();
    }

}
