package com.elterix.geolocsol.handlers;

/**
 * Receives the result of a server request; from names the request that answered.
 */
public interface RestClientCallback {
    void onSuccess(Object data, String from);

    void onFailure(Object errorCode, String from);
}
