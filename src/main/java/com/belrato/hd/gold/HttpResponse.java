package com.belrato.hd.gold;

/**
 * Status code and message (or body) of one HTTP call; code 1 stands for a call that never got an
 * answer.
 */
public class HttpResponse {

    /**
     * Callers treat every code other than 200 as failure, and 1 is one of those.
     */
    private final int statusCode;
    private final String statusMessage;

    public HttpResponse(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
