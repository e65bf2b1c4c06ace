/*
 * Receives broadcasts and ignores them, because its onReceive body is empty.
 */
package com.selvovia.messenger.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ForegroundStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
