// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps, served by no
// registry in a form usable here). Written from the app's callers: a marker that GoogleMap.addMarker
// placed on the map.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng mPosition;
    private final String mTitle;

    public Marker(LatLng position, String title) {
        mPosition = position;
        mTitle = title;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
