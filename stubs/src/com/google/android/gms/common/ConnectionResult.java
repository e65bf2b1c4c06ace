// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services, served by no
// registry in a form usable here). Written from the app's callers.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
