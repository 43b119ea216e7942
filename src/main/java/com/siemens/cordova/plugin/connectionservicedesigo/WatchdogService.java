/*
 * Keeps ConnectionService running: each start launches it with a "watchdog" extra and sets a
 * one-shot wake-up alarm that starts this service again 20 seconds later. The loop ends when a
 * start carries the boolean extra "stop".
 */
package com.siemens.cordova.plugin.connectionservicedesigo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

/*
*   Service which simply will run the ConnectionService to ensure it's alive. It schedules
*   itself again every 20s until it is started with the "stop" extra
 */
public class WatchdogService extends Service {

    private final String LogTag = "DesigoWatchdogService";

    @Override
    public IBinder onBind(Intent intent) {
        return  null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null && intent.getExtras()!=null && intent.getExtras().getBoolean("stop", false))
        {
            Intent myIntent = new Intent(this, WatchdogService.class);
            // Same request code and an equivalent intent as the alarm set below, so cancel matches
            // and removes that pending alarm.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, myIntent, 0);

            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

            alarmManager.cancel(pendingIntent);

            this.stopSelf();
            return START_NOT_STICKY;
        }

        Intent myIntent = new Intent(this, WatchdogService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, myIntent, 0);

        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

        // Setting an alarm for the same PendingIntent replaces the earlier one, so only one stays
        // pending.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 20000,
                pendingIntent);

        Intent run = new Intent(this, ConnectionService.class);
        run.putExtra("watchdog", true);
        this.startService(run);

        // If the system recreates the service, onStartCommand gets a null intent, which takes this
        // rescheduling path.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

    }
}
