// Stand-in for the Google Play services class of this name, doing only what the app needs here.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Location read from the device's own LocationManager: no fusing, just its providers.
 */
public class FusedLocationProviderClient {
    private final Context context;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /**
     * The last known location of the GPS, then the network, then the passive provider; null
     * when none has one. Fails with a SecurityException without a location permission.
     */
    public Task<Location> getLastLocation() {
        if (!hasLocationPermission()) {
            return Tasks.forException(new SecurityException(
                    "Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission"));
        }
        LocationManager manager = locationManager();
        if (manager == null) {
            // Every task here is already complete when returned, whereas Play services completes
            // its tasks later.
            return Tasks.forResult(null);
        }
        List<String> providers = manager.getAllProviders();
        SecurityException refused = null;
        boolean anyRead = false;
        // Play services gives one fused last location; this stub instead asks the GPS, network and
        // passive providers in turn and returns the first non-null fix.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            if (!providers.contains(provider)) {
                continue;
            }
            try {
                Location location = manager.getLastKnownLocation(provider);
                anyRead = true;
                if (location != null) {
                    return Tasks.forResult(location);
                }
            } catch (SecurityException e) {
                refused = e;
            }
        }
        if (!anyRead && refused != null) {
            return Tasks.forException(refused);
        }
        return Tasks.forResult(null);
    }

    /**
     * Registers with the LocationManager's GPS provider for PRIORITY_HIGH_ACCURACY (network
     * first otherwise), on the given looper or the main one. Each location reaches the callback
     * as a LocationResult.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback,
            Looper looper) {
        if (!hasLocationPermission()) {
            return Tasks.forException(new SecurityException(
                    "Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission"));
        }
        LocationManager manager = locationManager();
        String provider = manager == null ? null : pickProvider(manager, request.getPriority());
        if (provider == null) {
            return Tasks.forException(new IllegalStateException("no location provider on this device"));
        }
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            // A single provider, picked by priority, is registered with the interval and no
            // minimum distance; Play services fuses its sources instead.
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, listener,
                    looper != null ? looper : Looper.getMainLooper());
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    /** Stops the updates that requestLocationUpdates gave this callback. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager().removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    private static String pickProvider(LocationManager manager, int priority) {
        List<String> providers = manager.getAllProviders();
        String[] order = priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                        LocationManager.PASSIVE_PROVIDER}
                : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER,
                        LocationManager.PASSIVE_PROVIDER};
        for (String provider : order) {
            if (providers.contains(provider)) {
                return provider;
            }
        }
        return null;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean hasLocationPermission() {
        int pid = Process.myPid();
        int uid = Process.myUid();
        return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid)
                == PackageManager.PERMISSION_GRANTED
                || context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, pid, uid)
                == PackageManager.PERMISSION_GRANTED;
    }
}
