/*
 * Unchecked wrapper for request failures that extracts the HTTP status and the response body from
 * whichever client exception caused it, either Spring's HttpClientErrorException or
 * OkHttpClientErrorException.
 */
package com.bellavex.android.networking.request;

import com.bellavex.android.networking.request.adapter.robospiceokhttp.OkHttpClientErrorException;

import org.springframework.web.client.HttpClientErrorException;

public class HttpClientException extends RuntimeException {
    public HttpClientException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Returns 0 when the cause is neither of the two known exception types.
     */
    public int getStatusCode() {
        if (getCause() instanceof HttpClientErrorException) {
            return ((HttpClientErrorException) getCause()).getStatusCode().value();
        } else if (getCause() instanceof OkHttpClientErrorException) {
            return ((OkHttpClientErrorException) getCause()).getStatusCode();
        } else {
            return 0;
        }
    }

    /**
     * Returns an empty string, never null, when the cause is not one of the two known types.
     */
    public String getResponseBodyAsString() {
        if (getCause() instanceof HttpClientErrorException) {
            return ((HttpClientErrorException) getCause()).getResponseBodyAsString();
        } else if (getCause() instanceof OkHttpClientErrorException) {
            return ((OkHttpClientErrorException) getCause()).getResponseBody();
        } else {
            return "";
        }
    }
}
