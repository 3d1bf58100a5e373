/*
 * RoboSpice request that PUTs an Endpoint's body as JSON through OkHttp and returns the response
 * body as a String. setRequestBody must be called before loadDataFromNetwork runs.
 * HttpNoRetryPolicy means a failure is reported after a single attempt.
 */
package com.bellavex.android.networking.request.adapter.robospiceokhttp;

import android.util.Log;

import com.bellavex.android.networking.request.Endpoint;
import com.google.gson.Gson;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RobospiceOkHttpPutRequest extends OkHttp3SpiceRequest<String> {

    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    private Endpoint mEndpoint;
    private Gson mGson;

    public RobospiceOkHttpPutRequest(Gson gson) {
        super(String.class);
        mGson = gson;
        setRetryPolicy(new HttpNoRetryPolicy());
    }

    public void setRequestBody(Endpoint endpoint) {
        mEndpoint = endpoint;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        OkHttpClient client = getOkHttpClient(mEndpoint);

        // The payload is always serialized, so a null body is sent as the text null. Non-breaking
        // spaces are removed from the JSON first.
        RequestBody body = RequestBody.create(JSON, mGson.toJson(mEndpoint.getBody()).replace("\u00A0", ""));
        Request putRequest = new Request.Builder()
                .url(mEndpoint.getFullUrl())
                .put(body)
                .build();

        Call call = client.newCall(putRequest);
        Response response = call.execute();
        Log.d("PUT URL", mEndpoint.getFullUrl());
        Log.d("PUT BODY", mGson.toJson(mEndpoint.getBody()));
        // Any status outside 200-299 throws an OkHttpClientErrorException carrying the code and
        // the body text; the body stream is read once on either path.
        if (!response.isSuccessful()) {
            throw new OkHttpClientErrorException(response.code(), response.body().string());
        }
        return response.body().string();
    }
}
