package com.elterix.geolocsol.beans;

/**
 * Pairs a Header with a Response2. Both stay null until set.
 */
public class ResponseServer {
    private Header header;
    private Response2 response;

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public Response2 getResponse() {
        return response;
    }

    public void setResponse(Response2 response) {
        this.response = response;
    }
}
