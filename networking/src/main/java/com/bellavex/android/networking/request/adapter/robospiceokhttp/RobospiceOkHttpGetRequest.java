/*
 * RoboSpice request that sends an HTTP GET to an Endpoint's full URL through OkHttp and returns
 * the body as a String. Unlike the other verbs here, it uses HttpRetryPolicy with RETRY_POLICY
 * attempts and no delay between them. setRequestBody must be called before execution.
 */
package com.bellavex.android.networking.request.adapter.robospiceokhttp;

import android.util.Log;

import com.bellavex.android.networking.request.Endpoint;
import com.bellavex.android.networking.request.HttpRetryPolicy;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RobospiceOkHttpGetRequest extends OkHttp3SpiceRequest<String> {

    private Endpoint mEndpoint;

    public RobospiceOkHttpGetRequest() {
        super(String.class);
        setRetryPolicy(new HttpRetryPolicy(RETRY_POLICY));
    }

    public void setRequestBody(Endpoint endpoint) {
        mEndpoint = endpoint;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        OkHttpClient client = getOkHttpClient(mEndpoint);

        Request getRequest = new Request.Builder()
                .url(mEndpoint.getFullUrl())
                .get()
                .build();
        Call call = client.newCall(getRequest);
        Response response = call.execute();
        Log.d("GET URL", mEndpoint.getFullUrl());
        // Any status outside 200-299 throws an OkHttpClientErrorException carrying the code and
        // the body text; otherwise the body is returned as-is.
        if (!response.isSuccessful()) {
            throw new OkHttpClientErrorException(response.code(), response.body().string());
        }
        return response.body().string();
    }
}
