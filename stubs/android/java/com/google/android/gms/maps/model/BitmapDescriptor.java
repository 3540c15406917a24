// Stand-in for the Google Play services class of this name, doing only what the app needs here.
package com.google.android.gms.maps.model;

/** A marker image, kept as the drawable resource id it was made from. */
public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable resource id given to BitmapDescriptorFactory.fromResource. */
    public int getResourceId() {
        return resourceId;
    }
}
