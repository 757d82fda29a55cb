/* Stand-in for android-maps-utils marker clustering, working on the Google Maps stand-in:
 * items close together on screen at the current zoom are grouped into clusters. */
package com.google.maps.android.clustering.view;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.List;

public interface ClusterRenderer<T extends ClusterItem> {
    void onClustersChanged(List<Cluster<T>> clusters);

    Cluster<T> getCluster(Marker marker);

    T getClusterItem(Marker marker);
}
