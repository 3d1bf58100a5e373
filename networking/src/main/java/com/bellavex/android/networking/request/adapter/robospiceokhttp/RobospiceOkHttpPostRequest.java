/*
 * RoboSpice request that POSTs an Endpoint's body as JSON through OkHttp and returns the response
 * body as a String. The endpoint must be set through setRequestBody before RoboSpice calls
 * loadDataFromNetwork. HttpNoRetryPolicy turns retries off, so one failed attempt goes straight to
 * the listener's failure path.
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

public class RobospiceOkHttpPostRequest extends OkHttp3SpiceRequest<String> {

    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    private Endpoint mEndpoint;
    private Gson mGson;

    public RobospiceOkHttpPostRequest(Gson gson) {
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

        Request.Builder postRequest = new Request.Builder()
                .url(mEndpoint.getFullUrl());

        // OkHttp's post needs a body, so a missing payload is sent as a JSON empty-string literal,
        // two quote characters. A present payload has its non-breaking spaces removed first.
        if (mEndpoint.getBody() != null) {
            RequestBody body = RequestBody.create(JSON, mGson.toJson(mEndpoint.getBody()).replace("\u00A0", ""));
            postRequest.post(body);
        } else {
            postRequest.post(RequestBody.create(JSON, mGson.toJson("")));
        }

        Call call = client.newCall(postRequest.build());
        Response response = call.execute();
        Log.d("POST URL", mEndpoint.getFullUrl());
        // Logs the serialized body before non-breaking spaces are removed, so the logged text can
        // differ from the bytes that were sent.
        Log.d("POST BODY", mGson.toJson(mEndpoint.getBody()));
        // Any status outside 200-299 throws an OkHttpClientErrorException carrying the code and
        // the body text, which RoboSpice then reports as a failure.
        if (!response.isSuccessful()) {
            throw new OkHttpClientErrorException(response.code(), response.body().string());
        }
        return response.body().string();
    }
}
