// Stand-in for the Google Play services class of this name, doing only what the app needs here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
