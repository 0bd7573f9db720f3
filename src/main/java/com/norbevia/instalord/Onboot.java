/*
 * Starts Broadcastservice, using the receiving context, each time this receiver gets a broadcast.
 */
package com.norbevia.instalord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Onboot extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, Broadcastservice.class));
    }
}
