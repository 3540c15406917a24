// Stand-in for the Google Play services class of this name, doing only what the app needs here.
package com.google.android.gms.location;

/** Receives the locations asked for with FusedLocationProviderClient.requestLocationUpdates. */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
