// Stand-in for the Google Play services class of this name, doing only what the app needs here.
package com.google.android.gms.maps.model;

/**
 * A marker placed on a GoogleMap. It keeps its title, position, icon and visibility; remove()
 * and showInfoWindow() go through the map that made it.
 */
public final class Marker {

    /** The map side of a marker. GoogleMap implements it; app code has no use for it. */
    public interface Host {
        void removeMarker(Marker marker);

        void showInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final Host host;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private boolean visible = true;

    public Marker(MarkerOptions options, Host host) {
        this.host = host;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Null when the marker uses the default pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Takes the marker off its map; it no longer appears in GoogleMap.getMarkers(). */
    public void remove() {
        host.removeMarker(this);
    }

    /** Asks the map's InfoWindowAdapter for this marker's window and shows it. */
    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }
}
