package com.bellavex.android.networking.request.adapter.robospiceokhttp;

import android.util.Log;

import com.bellavex.android.networking.request.Endpoint;
import com.bellavex.android.networking.request.HttpRetryPolicy;
import com.bellavex.android.networking.request.adapter.robospice.RobospiceSpringRequest;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RobospiceOkHttpGetRequest extends OkHttp3SpiceRequest<String> {

    private Endpoint mEndpoint;

    public RobospiceOkHttpGetRequest() {
        super(String.class);
        setRetryPolicy(new HttpRetryPolicy(RobospiceSpringRequest.RETRY_POLICY));
    }

    public void setRequestBody(Endpoint endpoint) {
        mEndpoint = endpoint;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {

        // setRequestBody must be called before execution, or this fails on a null endpoint.
        OkHttpClient client = getOkHttpClient(mEndpoint);
        Request getRequest = new Request.Builder()
                .url(mEndpoint.getFullUrl())
                .get()
                .build();

        Call call = client.newCall(getRequest);
        Response response = call.execute();

        Log.d("GET URL", mEndpoint.getFullUrl());

        // OkHttp does not throw on error status codes, so an error status is thrown here with its
        // body, for the retry policy and the listeners; string() reads the whole body and closes it.
        if (!response.isSuccessful()) {
            throw new OkHttpClientErrorException(response.code(), response.body().string());
        }
        return response.body().string();
    }
}
