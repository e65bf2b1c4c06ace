// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Play services maps, served by
// no registry in a form usable here). Written from the app's LocationFragment: the fragment's view is
// the plain view of a GoogleMap stand-in, made with the view and stopped with it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new GoogleMap(inflater.getContext());
        return mMap.getView();
    }

    @Override
    public void onDestroyView() {
        if (mMap != null) {
            mMap.setMyLocationEnabled(false);
        }
        super.onDestroyView();
    }

    /**
     * Null until the fragment's view has been created.
     */
    public GoogleMap getMap() {
        return mMap;
    }
}
