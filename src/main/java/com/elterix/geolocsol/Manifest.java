/*
 * Declares one permission name string as a constant inside a nested holder class.
 */
package com.elterix.geolocsol;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String MAPS_RECEIVE = "com.elterix.geoloc.permission.MAPS_RECEIVE";
  }
}
