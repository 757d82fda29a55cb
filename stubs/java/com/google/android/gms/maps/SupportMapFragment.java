/* Stand-in for Google Maps (it needs Google Play services on a device): a map that keeps its
 * markers, camera, settings and listeners in memory and shows no tiles. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** A support fragment whose view is the map's surface; callbacks get the map once it exists. */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout surface = new FrameLayout(inflater.getContext());
        surface.setBackgroundColor(0xFFE8F0E0);
        map = new GoogleMap(surface);
        return surface;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        for (OnMapReadyCallback callback : waiting) {
            hand(callback);
        }
        waiting.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null || getActivity() == null) {
            waiting.add(callback);
        } else {
            hand(callback);
        }
    }

    private void hand(OnMapReadyCallback callback) {
        getView().post(() -> callback.onMapReady(map));
    }
}
