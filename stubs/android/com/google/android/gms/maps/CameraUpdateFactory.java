/*
 * Stand-in for Google Maps (play-services-maps), which needs Google Play services on a device.
 * Only the members that Controla2 calls; see README.md.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /**
     * Works without initialization, unlike the library, which throws until Maps is initialized.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
