// Stand-in for com.crashlytics.android.v, the Crashlytics SDK's internal crash controller (served by
// no registry). Written from its one caller, the first commit's N.java, which hands it the time,
// thread and throwable of a crash through the synthetic accessor access$5200; here the crash is
// written to the device log through android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import java.util.Date;

final class v {

    private static final String TAG = "Crashlytics";

    static void access$5200(v crashController, Date date, Thread thread, Throwable throwable) {
        Log.e(TAG, "crash at " + date + " in thread " + thread.getName(), throwable);
    }
}
