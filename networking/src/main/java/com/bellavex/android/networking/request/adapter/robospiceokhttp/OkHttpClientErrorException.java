/*
 * Carries a failed OkHttp response's status code and body; the message holds only the code, as in
 * "HTTP 404".
 */
package com.bellavex.android.networking.request.adapter.robospiceokhttp;

/**
 * A non-2xx response of an OkHttp request: its status code and body.
 */
public class OkHttpClientErrorException extends Exception {
    private final int statusCode;
    private final String responseBody;

    public OkHttpClientErrorException(int statusCode, String responseBody) {
        super("HTTP " + statusCode);
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
