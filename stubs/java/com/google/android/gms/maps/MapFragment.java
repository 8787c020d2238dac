// Stand-in for the Google Maps SDK: a blank fragment whose map records what is drawn on it.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }

    // The stand-in's map is ready at once.
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
