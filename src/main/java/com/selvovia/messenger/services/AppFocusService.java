package com.selvovia.messenger.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.selvovia.messenger.receivers.ScreenStateReceiver;

/**
 * Every activity binds to this service while it is started, so the service lives exactly while
 * one of the app's screens is visible: one activity binds in onStart before the previous one
 * unbinds in onStop. The app counts as in the foreground while the service lives and the screen is
 * on. A change is sent as a local broadcast.
 */
public class AppFocusService extends Service {
    private static final String TAG = "FOCUS";

    public static final String ACTION_FOREGROUND_APPLICATION = "com.selvovia.messenger.ACTION_FOREGROUND_APPLICATION";
    public static final String EXTRA_IS_FOREGROUND = "is_foreground";

    private static volatile boolean isActivityBound = false;
    /**
     * The state the last broadcast told.
     */
    private static boolean lastSentForeground = false;

    private final IBinder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        isActivityBound = true;
        checkAndSendBroadcast(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        isActivityBound = false;
        checkAndSendBroadcast(this);
        super.onDestroy();
    }

    public static boolean isForeground() {
        return isActivityBound && ScreenStateReceiver.IS_SCREEN_ON;
    }

    /**
     * Sends ACTION_FOREGROUND_APPLICATION when the state differs from the one last sent.
     */
    public static void checkAndSendBroadcast(Context context) {
        boolean foreground = isForeground();
        synchronized (AppFocusService.class) {
            if (foreground == lastSentForeground) {
                return;
            }
            lastSentForeground = foreground;
        }

        Log.i(TAG, "foreground: " + foreground);
        Intent intent = new Intent(ACTION_FOREGROUND_APPLICATION);
        intent.putExtra(EXTRA_IS_FOREGROUND, foreground);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }
}
