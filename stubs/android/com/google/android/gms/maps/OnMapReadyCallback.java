/*
 * Stand-in for Google Maps (play-services-maps), which needs Google Play services on a device.
 * Only the members that Controla2 calls; see README.md.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
