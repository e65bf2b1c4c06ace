// Stand-in for com.google.android.gcm.GCMBroadcastReceiver (the GCM client library, served by no
// registry). Written from the app's subclass: hands each GCM broadcast (REGISTRATION, RECEIVE) to the
// intent service that getGCMIntentServiceClassName names.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "GCMBroadcastReceiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        Log.d(TAG, "onReceive: " + intent.getAction() + " -> " + className);
        context.startService(new Intent(intent).setClassName(context, className));
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
