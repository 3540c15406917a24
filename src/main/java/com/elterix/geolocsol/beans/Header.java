package com.elterix.geolocsol.beans;

/**
 * Header part of a ResponseServer.
 */
public class Header {
}
