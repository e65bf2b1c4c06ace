/*
 * Records screen on/off broadcasts in the static IS_SCREEN_ON flag and then asks AppFocusService
 * to re-check and broadcast focus; other actions are ignored.
 */
package com.selvovia.messenger.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selvovia.messenger.services.AppFocusService;

public class ScreenStateReceiver extends BroadcastReceiver {

    /**
     * Process-wide and true until the first screen-off broadcast arrives.
     */
    public static boolean IS_SCREEN_ON = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            Log.i("FOCUS", "screen on");
            IS_SCREEN_ON = true;
            AppFocusService.checkAndSendBroadcast(context);

        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            Log.i("FOCUS", "screen off");
            IS_SCREEN_ON = false;
            AppFocusService.checkAndSendBroadcast(context);
        }
    }
}
