/*
 * Holds one shared, mutable byte array that stays null until some code assigns it.
 */
package com.elterix.geolocsol.utils;

public class AppRessources {
    public static byte[] fileContent = null;
}
