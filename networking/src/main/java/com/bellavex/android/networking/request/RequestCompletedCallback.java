/*
 * Receives either the result of a request or an HttpClientException describing why it failed.
 */
package com.bellavex.android.networking.request;

import org.json.JSONException;

public interface RequestCompletedCallback<T> {
    void requestSucceed(T result) throws JSONException;
    void requestFailure(HttpClientException exception);
}
