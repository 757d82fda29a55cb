/* Stand-in for Google Maps (it needs Google Play services on a device): a map that keeps its
 * markers, camera, settings and listeners in memory and shows no tiles. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
