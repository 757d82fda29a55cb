/* Stand-in for android-maps-utils marker clustering, working on the Google Maps stand-in:
 * items close together on screen at the current zoom are grouped into clusters. */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Draws a cluster marker for each group it should, and a marker per item for the others. */
public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private final GoogleMap map;
    private final ClusterManager<T> manager;
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();
    private final Map<Marker, T> itemMarkers = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> manager) {
        this.map = map;
        this.manager = manager;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= 4;
    }

    /**
     * Empty here, so cluster markers keep the default icon; the library's version sets an icon
     * showing the cluster's size.
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    @Override
    public void onClustersChanged(List<Cluster<T>> clusters) {
        MarkerManager.Collection itemCollection = manager.getMarkerCollection();
        MarkerManager.Collection clusterCollection = manager.getClusterMarkerCollection();
        // Every marker is removed and all are drawn anew at once, where the library renders on a
        // background thread and animates markers between clusters.
        itemCollection.clear();
        clusterCollection.clear();
        clusterMarkers.clear();
        itemMarkers.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                Marker marker = map.addMarker(options);
                clusterCollection.add(marker);
                clusterMarkers.put(marker, cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition())
                            .title(item.getTitle()).snippet(item.getSnippet());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = map.addMarker(options);
                    itemCollection.add(marker);
                    itemMarkers.put(marker, item);
                }
            }
        }
    }

    @Override
    public Cluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }

    @Override
    public T getClusterItem(Marker marker) {
        return itemMarkers.get(marker);
    }
}
