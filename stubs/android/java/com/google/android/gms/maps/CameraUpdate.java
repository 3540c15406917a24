// Stand-in for the Google Play services class of this name, doing only what the app needs here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera change made by CameraUpdateFactory: a new target and/or a new zoom. */
public final class CameraUpdate {
    /** Null keeps the current target. */
    final LatLng target;
    /** Null keeps the current zoom. */
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
