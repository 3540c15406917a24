/*
 * Single-method callback that passes a built PolylineOptions to whoever implements it.
 */
package com.elterix.geolocsol.utils;

import com.google.android.gms.maps.model.PolylineOptions;

public interface OnGetRouteFinished {
    void getRouteFinished(PolylineOptions polylineOptions);
}
