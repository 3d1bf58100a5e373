/*
 * Turns Endpoint calls into RoboSpice requests, run by the SpiceManager that the HasSpiceManager
 * supplies at the moment of each call. Every method follows the same steps: create a fresh request
 * for its verb, attach the endpoint, look up the active SpiceManager, and execute with a listener
 * that wraps the caller's callback. The doRaw variants match the interface methods without the URL
 * logging, add DELETE, and have overloads that take a cache key and pass a one-day cache expiry to
 * RoboSpice. callPendingRequest lets a caller reattach by that key to a cached or still-running
 * request.
 */
package com.bellavex.android.networking.request.adapter.robospiceokhttp;

import android.util.Log;

import com.bellavex.android.networking.request.Endpoint;
import com.bellavex.android.networking.request.HttpRequest;
import com.bellavex.android.networking.request.RequestCompletedCallback;
import com.bellavex.android.networking.request.adapter.robospiceokhttp.listener.RobospiceOkHttpPendingRequestListener;
import com.bellavex.android.networking.request.adapter.robospiceokhttp.listener.RobospiceOkHttpRequestListener;
import com.bellavex.android.networking.support.HasSpiceManager;
import com.google.gson.Gson;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.request.listener.PendingRequestListener;

/**
 * HttpRequest backed by RoboSpice and OkHttp. Each call builds a new request object for its verb,
 * so calls issued before earlier ones have run keep their own endpoints.
 * Results are delivered through RobospiceOkHttpRequestListener wrapping the caller's callback.
 */
public class RobospiceOkHttpRequest implements HttpRequest {
    /**
     * The SpiceManager is fetched from here on every call rather than stored, so whichever manager
     * is active at call time runs the request.
     */
    private HasSpiceManager mContext;

    /**
     * Each field holds the most recently created request of its verb; every call replaces it with
     * a new instance before executing.
     */
    private RobospiceOkHttpGetRequest mGetRequest;
    private RobospiceOkHttpPostRequest mPostRequest;
    private RobospiceOkHttpPutRequest mPutRequest;
    private RobospiceOkHttpDeleteRequest mDeleteRequest;
    private Gson mGson;

    /**
     * The private constructor keeps the request objects made here, and mContext is set once it
     * returns.
     */
    public RobospiceOkHttpRequest(HasSpiceManager context, Gson gson) {
        this(new RobospiceOkHttpGetRequest(), new RobospiceOkHttpPostRequest(gson),
                new RobospiceOkHttpPutRequest(gson), new RobospiceOkHttpDeleteRequest(gson), gson);
        mContext = context;
    }

    private RobospiceOkHttpRequest(RobospiceOkHttpGetRequest getRequest,
                                   RobospiceOkHttpPostRequest postRequest,
                                   RobospiceOkHttpPutRequest putRequest,
                                   RobospiceOkHttpDeleteRequest deleteRequest,
                                   Gson gson) {
        mGetRequest = getRequest;
        mPostRequest = postRequest;
        mPutRequest = putRequest;
        mDeleteRequest = deleteRequest;
        mGson = gson;
    }

    /**
     * Same as doPostRequest without the log line; because no cache key is given, RoboSpice neither
     * reads nor stores a cached result.
     */
    public void doRawPostRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback) {
        mPostRequest = new RobospiceOkHttpPostRequest(mGson);
        mPostRequest.setRequestBody(endpoint);

        SpiceManager spiceManager = mContext.getActiveSpiceManager();
        spiceManager.execute(mPostRequest, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }

    /**
     * With a cache key, RoboSpice may answer from data cached under that key within the last day
     * instead of calling the network, and it stores a fresh result under that key. The same key
     * lets callPendingRequest find this request later.
     */
    public void doRawPostRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback, Object cacheKey) {
        mPostRequest = new RobospiceOkHttpPostRequest(mGson);
        mPostRequest.setRequestBody(endpoint);

        SpiceManager spiceManager = mContext.getActiveSpiceManager();
        spiceManager.execute(mPostRequest, cacheKey, DurationInMillis.ONE_DAY, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }

    /**
     * Same as doPutRequest without the log line and without caching.
     */
    public void doRawPutRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback) {
        mPutRequest = new RobospiceOkHttpPutRequest(mGson);
        mPutRequest.setRequestBody(endpoint);

        SpiceManager spiceManager = mContext.getActiveSpiceManager();
        spiceManager.execute(mPutRequest, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }

    /**
     * Cached variant of PUT, with the same one-day expiry and cache-key handling as the cached
     * POST.
     */
    public void doRawPutRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback, Object cacheKey) {
        mPutRequest = new RobospiceOkHttpPutRequest(mGson);
        mPutRequest.setRequestBody(endpoint);

        SpiceManager spiceManager = mContext.getActiveSpiceManager();
        spiceManager.execute(mPutRequest, cacheKey, DurationInMillis.ONE_DAY, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }

    /**
     * DELETE is offered only through these two methods, because HttpRequest declares no delete
     * operation.
     */
    public void doRawDeleteRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback) {
        mDeleteRequest = new RobospiceOkHttpDeleteRequest(mGson);
        mDeleteRequest.setRequestBody(endpoint);

        SpiceManager spiceManager = mContext.getActiveSpiceManager();
        spiceManager.execute(mDeleteRequest, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }

    /**
     * Cached variant of DELETE that uses the same one-day expiry under the given key.
     */
    public void doRawDeleteRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback, Object cacheKey) {
        mDeleteRequest = new RobospiceOkHttpDeleteRequest(mGson);
        mDeleteRequest.setRequestBody(endpoint);

        SpiceManager spiceManager = mContext.getActiveSpiceManager();
        spiceManager.execute(mDeleteRequest, cacheKey, DurationInMillis.ONE_DAY, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }

    @Override
    public void doPostRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback) {
        Log.d("POST URL", endpoint.getFullUrl());
        mPostRequest = new RobospiceOkHttpPostRequest(mGson);
        mPostRequest.setRequestBody(endpoint);

        SpiceManager spiceManager = mContext.getActiveSpiceManager();
        spiceManager.execute(mPostRequest, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }

    @Override
    public void doGetRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback) {
        Log.d("GET URL", endpoint.getFullUrl());
        mGetRequest = new RobospiceOkHttpGetRequest();
        mGetRequest.setRequestBody(endpoint);

        SpiceManager spiceManager = mContext.getActiveSpiceManager();
        spiceManager.execute(mGetRequest, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }

    /**
     * addListenerIfPending attaches the listener to a running String request with this key, if one
     * exists, and getFromCache then reads a cached String no older than one day. Both report to
     * the same listener, which wraps the callback.
     */
    public void callPendingRequest(Object cacheKey, RequestCompletedCallback requestCompletedCallback) {
        final SpiceManager spiceManager = mContext.getActiveSpiceManager();
        final PendingRequestListener pendingRequestListener = new RobospiceOkHttpPendingRequestListener(requestCompletedCallback);
        spiceManager.addListenerIfPending(String.class, cacheKey, pendingRequestListener);
        spiceManager.getFromCache(String.class, cacheKey, DurationInMillis.ONE_DAY, pendingRequestListener);
    }

    /**
     * Same as doGetRequest without the log line; the GET keeps its HttpRetryPolicy.
     */
    public void doRawGetRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback) {
        mGetRequest = new RobospiceOkHttpGetRequest();
        mGetRequest.setRequestBody(endpoint);

        SpiceManager spiceManager = mContext.getActiveSpiceManager();
        spiceManager.execute(mGetRequest, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }

    /**
     * Cached GET: RoboSpice may return a result stored under cacheKey within the last day before
     * going to the network.
     */
    public void doRawGetRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback, Object cacheKey) {
        mGetRequest = new RobospiceOkHttpGetRequest();
        mGetRequest.setRequestBody(endpoint);

        SpiceManager spiceManager = mContext.getActiveSpiceManager();
        spiceManager.execute(mGetRequest, cacheKey, DurationInMillis.ONE_DAY,
                new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }

    @Override
    public void doPutRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback) {
        // Logs the URL at queue time; RobospiceOkHttpPutRequest logs it again along with the body
        // after executing.
        Log.d("PUT URL", endpoint.getFullUrl());
        mPutRequest = new RobospiceOkHttpPutRequest(mGson);
        mPutRequest.setRequestBody(endpoint);

        SpiceManager spiceManager = mContext.getActiveSpiceManager();
        spiceManager.execute(mPutRequest, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }
}
