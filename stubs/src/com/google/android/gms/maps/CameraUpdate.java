// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps, served by no
// registry in a form usable here). Written from the app's callers: the camera target and zoom that
// GoogleMap.animateCamera moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
