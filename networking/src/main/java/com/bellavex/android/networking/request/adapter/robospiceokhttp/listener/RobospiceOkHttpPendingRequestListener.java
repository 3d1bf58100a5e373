/*
 * Adapts RoboSpice pending-request callbacks for String responses onto a RequestCompletedCallback.
 * Failures reach requestFailure wrapped in HttpClientException, and so do JSONExceptions thrown
 * while the callback handles a body. Successes reach requestSucceed, and a missing request is only
 * logged.
 */
package com.bellavex.android.networking.request.adapter.robospiceokhttp.listener;

import android.util.Log;

import com.bellavex.android.networking.request.HttpClientException;
import com.bellavex.android.networking.request.RequestCompletedCallback;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;

import org.json.JSONException;

import roboguice.util.Strings;

public class RobospiceOkHttpPendingRequestListener implements PendingRequestListener<String> {
    private RequestCompletedCallback mRequestCompletedCallback;

    public RobospiceOkHttpPendingRequestListener(RequestCompletedCallback requestCompletedCallback) {
        this.mRequestCompletedCallback = requestCompletedCallback;
    }

    @Override
    public void onRequestNotFound() {
        Log.d("pending request", "request not found");
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        // Only the cause of the SpiceException is wrapped, so the RoboSpice exception itself is
        // not passed to the callback.
        HttpClientException httpClientException = new HttpClientException(spiceException.getCause());
        mRequestCompletedCallback.requestFailure(httpClientException);
    }

    @Override
    public void onRequestSuccess(String response) {
        if (Strings.notEmpty(response)){
            Log.d("pending request success", response);
        }
        // If requestSucceed throws JSONException, the same callback then gets requestFailure, so
        // one response can reach both methods.
        try {
            mRequestCompletedCallback.requestSucceed(response);
        } catch (JSONException e) {
            e.printStackTrace();
            mRequestCompletedCallback.requestFailure(new HttpClientException(e));
        }
    }
}
