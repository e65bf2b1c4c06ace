// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps, served by no registry
// in a form usable here). Written from the app's LocationFragment. Maps is a renderer that is not
// available here: the view only writes the camera position and the markers as text. The my-location
// layer is real: it takes fixes from LocationManager's GPS and network providers and hands them to
// the OnMyLocationChangeListener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera target, zoom and markers, which a plain view prints as lines of text on a flat
 * background instead of drawing map tiles as the Maps API does. While my-location is enabled,
 * fixes from LocationManager's GPS and network providers, requested every second, go to the
 * listener, led by the newest last known fix.
 */
public final class GoogleMap {

    private static final String TAG = "GoogleMap";
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Context mContext;
    private final View mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private LatLng mCameraTarget;
    private float mCameraZoom;
    private boolean mMyLocationEnabled;
    private OnMyLocationChangeListener mOnMyLocationChangeListener;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onMyLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GoogleMap(Context context) {
        mContext = context;
        mView = new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(Color.rgb(232, 228, 220));
                paint.setColor(Color.DKGRAY);
                paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
                float line = paint.getFontSpacing();
                float y = line;
                if (mCameraTarget != null) {
                    canvas.drawText(mCameraTarget.latitude + ", " + mCameraTarget.longitude + " (" + mCameraZoom + ")",
                            line / 2, y, paint);
                    y += line;
                }
                for (Marker marker : mMarkers) {
                    canvas.drawText("\u25CF " + marker.getTitle() + ": " + marker.getPosition().latitude + ", "
                            + marker.getPosition().longitude, line / 2, y, paint);
                    y += line;
                }
            }
        };
    }

    View getView() {
        return mView;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * Enabling starts location updates from the GPS and network providers and hands on the newest
     * last known fix once the caller's current work is done; disabling stops the updates.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == mMyLocationEnabled) {
            return;
        }
        mMyLocationEnabled = enabled;
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (!enabled) {
                lm.removeUpdates(mLocationListener);
                return;
            }
            Location last = null;
            for (String provider : PROVIDERS) {
                if (lm.getAllProviders().contains(provider)) {
                    lm.requestLocationUpdates(provider, 1000L, 0F, mLocationListener, Looper.getMainLooper());
                    Location known = lm.getLastKnownLocation(provider);
                    if (known != null && (last == null || known.getTime() > last.getTime())) {
                        last = known;
                    }
                }
            }
            if (last != null) {
                final Location lastKnown = last;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onMyLocation(lastKnown);
                    }
                });
            }
        } catch (SecurityException e) {
            // A missing location permission is only logged here, unlike the Maps API, which throws
            // SecurityException from setMyLocationEnabled.
            Log.w(TAG, "no location permission", e);
        }
    }

    private void onMyLocation(Location location) {
        if (mMyLocationEnabled && mOnMyLocationChangeListener != null) {
            mOnMyLocationChangeListener.onMyLocationChange(location);
        }
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mOnMyLocationChangeListener = listener;
    }

    /**
     * The camera jumps to the target at once and only the text is redrawn, where the Maps API
     * animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        mCameraTarget = update.target;
        mCameraZoom = update.zoom;
        mView.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }
}
