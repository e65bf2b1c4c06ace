/*
 * Routes the GCM library's incoming broadcasts to GCMIntentService by returning that class's fully
 * qualified name as the service that handles them.
 */
package com.selvovia.messenger.receivers;

import android.content.Context;

import com.selvovia.messenger.services.GCMIntentService;
import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMIntentReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMIntentService.class.getName();
    }
}
