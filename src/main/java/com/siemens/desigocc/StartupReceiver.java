package com.siemens.desigocc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//Receiver registered for the time tick action; it does nothing on receipt
public class StartupReceiver extends BroadcastReceiver {

    /**
     * ACTION_TIME_TICK fires once a minute and reaches only receivers registered in code.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
