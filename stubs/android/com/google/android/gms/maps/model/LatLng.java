/*
 * Stand-in for Google Maps (play-services-maps), which needs Google Play services on a device.
 * Only the members that Controla2 calls; see README.md.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Values are stored as given, unlike the library, which clamps latitude and wraps longitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
