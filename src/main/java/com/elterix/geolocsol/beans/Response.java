/*
 * Holds a numeric response code and a message string; the fields are public as well as having
 * accessors.
 */
package com.elterix.geolocsol.beans;

import com.google.gson.annotations.Expose;

public class Response {

    public int getCodeResponse() {
        return CodeResponse;
    }

    public void setCodeResponse(int codeResponse) {
        CodeResponse = codeResponse;
    }

    public String getMessages() {
        return messages;
    }

    public void setMessages(String messages) {
        this.messages = messages;
    }

    /**
     * CodeResponse keeps its capitalised name because Gson matches it to the JSON key by default.
     */
    @Expose
    public int CodeResponse;
    @Expose
    public String messages;

}
