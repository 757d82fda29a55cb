/* Stand-in for android-maps-utils marker clustering, working on the Google Maps stand-in:
 * items close together on screen at the current zoom are grouped into clusters. */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A group of items; its position is the mean of theirs. Its items are a List. */
public class Cluster<T extends ClusterItem> {
    private final List<T> items = new ArrayList<>();

    public Cluster(T first) {
        items.add(first);
    }

    void add(T item) {
        items.add(item);
    }

    public LatLng getPosition() {
        double latitude = 0;
        double longitude = 0;
        for (T item : items) {
            latitude += item.getPosition().latitude;
            longitude += item.getPosition().longitude;
        }
        return new LatLng(latitude / items.size(), longitude / items.size());
    }

    public Collection<T> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }
}
