/* Stand-in for android-maps-utils marker clustering, working on the Google Maps stand-in:
 * items close together on screen at the current zoom are grouped into clusters. */
package com.google.maps.android;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.HashSet;
import java.util.Set;

/** Hands each marker's info window to the adapter of the collection that holds the marker. */
public class MarkerManager implements GoogleMap.InfoWindowAdapter {
    private final Collection items = new Collection();
    private final Collection clusters = new Collection();

    public Collection getItemCollection() {
        return items;
    }

    public Collection getClusterCollection() {
        return clusters;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        GoogleMap.InfoWindowAdapter adapter = adapterOf(marker);
        return adapter == null ? null : adapter.getInfoWindow(marker);
    }

    @Override
    public View getInfoContents(Marker marker) {
        GoogleMap.InfoWindowAdapter adapter = adapterOf(marker);
        return adapter == null ? null : adapter.getInfoContents(marker);
    }

    private GoogleMap.InfoWindowAdapter adapterOf(Marker marker) {
        if (items.markers.contains(marker)) {
            return items.adapter;
        }
        return clusters.markers.contains(marker) ? clusters.adapter : null;
    }

    public static class Collection {
        final Set<Marker> markers = new HashSet<>();
        GoogleMap.InfoWindowAdapter adapter;

        public void setOnInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
            this.adapter = adapter;
        }

        public void add(Marker marker) {
            markers.add(marker);
        }

        public void clear() {
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
        }
    }
}
