// Stand-in for com.google.android.gms.maps.UiSettings (Google Play services maps, served by no
// registry in a form usable here). Written from the app's callers: the stand-in map draws no
// controls, so the settings are only kept.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mMyLocationButtonEnabled;
    private boolean mCompassEnabled = true;
    private boolean mZoomControlsEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }
}
