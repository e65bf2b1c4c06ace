// Stand-in for com.google.android.gms.analytics.Tracker (Google Play services analytics, served by
// no registry in a form usable here). Written from the app's callers: each hit is written to the
// device log with the current screen name; nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "GoogleAnalytics";

    private final String mName;
    private String mScreenName;

    Tracker(String name) {
        mName = name;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.d(TAG, mName + ": screen " + mScreenName + " " + params);
    }
}
