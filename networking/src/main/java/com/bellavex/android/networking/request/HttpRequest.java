/*
 * POST, GET and PUT calls that take an Endpoint and report their outcome through a
 * RequestCompletedCallback instead of a return value.
 */
package com.bellavex.android.networking.request;

public interface HttpRequest {

    void doPostRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback);

    void doGetRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback);

    void doPutRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback);
}
