/*
 * Adapts RoboSpice outcomes for string requests to a RequestCompletedCallback: a failure is
 * wrapped in HttpClientException, and a success is passed on as the raw string. A JSONException
 * thrown by the callback while handling a success is turned into a requestFailure call on the same
 * callback.
 */
package com.bellavex.android.networking.request.adapter.robospiceokhttp.listener;

import com.bellavex.android.networking.request.HttpClientException;
import com.bellavex.android.networking.request.RequestCompletedCallback;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.json.JSONException;

/**
 * Passes a request's String result or its failure to the callback.
 */
public class RobospiceOkHttpRequestListener implements RequestListener<String> {
    /**
     * Not checked for null, so a null callback only shows up as a NullPointerException once an
     * outcome arrives.
     */
    private RequestCompletedCallback mRequestCompletedCallback;

    public RobospiceOkHttpRequestListener(RequestCompletedCallback requestCompletedCallback){
        this.mRequestCompletedCallback = requestCompletedCallback;
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        // The callback gets the cause of the SpiceException, not the SpiceException itself.
        HttpClientException httpClientException = new HttpClientException(spiceException.getCause());
        mRequestCompletedCallback.requestFailure(httpClientException);
    }

    @Override
    public void onRequestSuccess(String response) {
        try {
            // requestSucceed declares JSONException, so handling the body can fail after success
            // has already begun.
            mRequestCompletedCallback.requestSucceed(response);
        } catch (JSONException e) {
            e.printStackTrace();
            // The same callback may see requestSucceed begin and then requestFailure for one
            // response.
            mRequestCompletedCallback.requestFailure(new HttpClientException(e));
        }
    }
}
