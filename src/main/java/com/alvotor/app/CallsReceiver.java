/*
 * Stops MusicService whenever this receiver gets any broadcast, logging each receipt at error
 * level, without looking at the intent's action or extras.
 */
package com.alvotor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alvotor.app.service.MusicService;

public class CallsReceiver extends BroadcastReceiver {

    private String TAGS = CallsReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAGS, "received");

        context.stopService(new Intent(context, MusicService.class));
    }
}
