/*
 * Gives the RoboSpice OkHttp requests a shared retry setting and a way to build a fresh
 * OkHttpClient for each endpoint. That client's interceptor stamps the endpoint's headers onto
 * every outgoing request.
 */
package com.bellavex.android.networking.request.adapter.robospiceokhttp;

import com.bellavex.android.networking.request.Endpoint;
import com.octo.android.robospice.request.SpiceRequest;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Base of the OkHttp requests: a RoboSpice request whose client sends the endpoint's headers.
 */
public abstract class OkHttp3SpiceRequest<T> extends SpiceRequest<T> {
    /**
     * Retry count that GET requests give HttpRetryPolicy; read when each request object is built.
     */
    public static int RETRY_POLICY = 2;

    public OkHttp3SpiceRequest(Class<T> clazz) {
        super(clazz);
    }

    /**
     * A client that adds every header of the endpoint to each request it sends.
     */
    protected OkHttpClient getOkHttpClient(Endpoint endpoint) {
        // The map is captured, not copied, and is read only when a request passes through the
        // interceptor.
        final Map<String, String> header = endpoint.getHeader();
        return new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request.Builder request = chain.request().newBuilder();
                    // A null header map lets the request through unchanged.
                    if (header != null) {
                        for (Map.Entry<String, String> entry : header.entrySet()) {
                            // header replaces any value already set under that name rather than
                            // adding a second one.
                            request.header(entry.getKey(), entry.getValue());
                        }
                    }
                    return chain.proceed(request.build());
                })
                .build();
    }
}
