// Stand-in for com.google.android.gms.maps.model.LatLng (Google Play services maps, served by no
// registry in a form usable here). Written from the app's callers.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
