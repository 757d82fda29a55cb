/* Stand-in for android-maps-utils marker clustering, working on the Google Maps stand-in:
 * items close together on screen at the current zoom are grouped into clusters. */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
