// Stand-in for com.tapjoy.TapjoyConnect (the Tapjoy ad SDK, served by no registry). Written from the
// app's one caller: no ad network is reached; the request is only written to the device log.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public final class TapjoyConnect {

    private static final String TAG = "TapjoyConnect";

    public static boolean requestTapjoyConnect(Context context, String appId, String secretKey) {
        Log.d(TAG, "requestTapjoyConnect: " + appId + " for " + context.getPackageName() + ", no ad service here");
        return false;
    }
}
