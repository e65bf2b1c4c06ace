/*
 * On each connectivity broadcast, checks whether Wi-Fi or mobile data is connected and forwards
 * the result to AnsaService as an intent with an action key and a boolean extra. The static
 * isFirstConnected flag drops repeated connected events. Only the first connected broadcast after
 * a disconnect, or after the process starts, is forwarded. Every disconnected broadcast is
 * forwarded and re-arms the flag.
 */
package com.selvovia.messenger.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.selvovia.messenger.utils.misc.AnsaService;

/**
 * Broadcast receiver that listens to network state changes and passes them to {@link AnsaService}.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Static, so it lasts across receiver instances in the process; it starts as true again when
     * the process restarts.
     */
    private static boolean isFirstConnected = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isConnected = isConnected(context);
        Intent serviceIntent = new Intent(context, AnsaService.class);
        serviceIntent.putExtra("action_key", "com.selvovia.messenger.ACTION_NETWORK_STATE_CHANGED");
        // The same string is both the action value and the extra key that carries the connection
        // flag.
        serviceIntent.putExtra("com.selvovia.messenger.ACTION_NETWORK_STATE_CHANGED", isConnected);
        if (isConnected){
            // only the first connected event after a disconnect is forwarded
            if (isFirstConnected) {
                AnsaService.start(-1, serviceIntent);
                Log.i("NETWORK", "" + isConnected);
                isFirstConnected = false;
            }
        } else {
            isFirstConnected = true;
            AnsaService.start(-1, serviceIntent);
        }
    }

    public static boolean isConnected(Context context) {
        boolean result = false;
        if (context != null) {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                NetworkInfo nwifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo nmobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // Since && binds tighter than ||, the result is true if either Wi-Fi or mobile
                // reports connected. Other network types, a null context or a null manager all
                // give false.
                result = nwifi != null && nwifi.isConnected() || nmobile != null && nmobile.isConnected();
            }
        }
        return result;
    }
}
