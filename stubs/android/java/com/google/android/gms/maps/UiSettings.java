// Stand-in for the Google Play services class of this name, doing only what the app needs here.
package com.google.android.gms.maps;

/** The map's UI switches; only the zoom controls flag is kept. */
public final class UiSettings {
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
