package com.elterix.geolocsol.beans;

/**
 * Response part of a ResponseServer.
 */
public class Response2 {
}
