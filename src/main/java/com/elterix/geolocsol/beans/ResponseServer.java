package com.elterix.geolocsol.beans;

/**
 * Pairs a Header with a Response. Both stay null until set.
 */
public class ResponseServer {
    private Header header;
    private Response response;

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }
}
