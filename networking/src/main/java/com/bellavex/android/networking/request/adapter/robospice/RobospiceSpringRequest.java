/*
 * Implements HttpRequest on top of RoboSpice. Each call builds a method-specific request object,
 * gives it the Endpoint, and executes it on the SpiceManager the context reports as active,
 * wrapping the caller's callback in a listener. The overloads that take a cacheKey execute with a
 * one-day cache lifetime, and callPendingRequest hooks a callback onto a running or cached result
 * under such a key. Each of the four request classes reads the static TIMEOUT and RETRY_POLICY
 * values.
 */
package com.bellavex.android.networking.request.adapter.robospice;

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
 * Sends requests through the SpiceManager. Each call builds a new request object for its HTTP
 * method, so calls issued before earlier ones have run keep their own endpoints.
 */
public class RobospiceSpringRequest implements HttpRequest
{
    /**
     * Asked for the SpiceManager on every call, so each request runs on whichever manager is
     * active at that moment.
     */
    private HasSpiceManager context;
    /**
     * This and the three fields below hold only the most recently built request of each kind,
     * because every call overwrites them.
     */
    private RobospicePostRequest postRequest;
    private RobospiceGetRequest getRequest;
    private RobospicePutRequest putRequest;
    private RobospiceDeleteRequest deleteRequest;
    private Gson gson;
    /**
     * Connect and read timeout in milliseconds. The request objects read it each time they load,
     * so a change applies to the next network run.
     */
    public static int TIMEOUT = 40000;
    /**
     * Read when each request object is built, so a change takes effect on the next call.
     */
    public static int RETRY_POLICY = 2;
    private RequestCompletedCallback<String> requestCompletedCallback;

    /**
     * Builds initial request objects through the private constructor, then sets the context, which
     * that constructor does not take.
     */
    public RobospiceSpringRequest(HasSpiceManager context, Gson gson)
    {
        this(new RobospiceGetRequest(),
             new RobospicePostRequest(gson),
             new RobospicePutRequest(gson),
             new RobospiceDeleteRequest(gson),
             gson);

        this.context = context;
    }

    private RobospiceSpringRequest(
            RobospiceGetRequest getRequest,
            RobospicePostRequest postRequest,
            RobospicePutRequest putRequest,
            RobospiceDeleteRequest deleteRequest,
            Gson gson)
    {
        this.postRequest = postRequest;
        this.getRequest = getRequest;
        this.putRequest = putRequest;
        this.deleteRequest = deleteRequest;
        this.gson = gson;
    }

    /**
     * Each call sends its own endpoint through a new POST object.
     */
    public void doRawPostRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback)
    {
        postRequest = new RobospicePostRequest(gson);
        postRequest.setRequestBody(endpoint);
        SpiceManager spiceManager = context.getActiveSpiceManager();
        spiceManager.execute(postRequest, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }

    /**
     * With a cacheKey, RoboSpice keeps the String result under that key and can answer from a
     * cached result less than one day old instead of calling the network. callPendingRequest later
     * finds the result by this key.
     */
    public void doRawPostRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback, Object cacheKey)
    {
        postRequest = new RobospicePostRequest(gson);
        postRequest.setRequestBody(endpoint);
        SpiceManager spiceManager = context.getActiveSpiceManager();
        spiceManager.execute(postRequest, cacheKey, DurationInMillis.ONE_DAY, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }

    /**
     * Same flow as the POST variant, but it builds a RobospicePutRequest, which sends its body
     * even when it is null.
     */
    public void doRawPutRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback)
    {
        putRequest = new RobospicePutRequest(gson);
        putRequest.setRequestBody(endpoint);
        SpiceManager spiceManager = context.getActiveSpiceManager();
        spiceManager.execute(putRequest, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }

    public void doRawPutRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback, Object cacheKey)
    {
        putRequest = new RobospicePutRequest(gson);
        putRequest.setRequestBody(endpoint);
        SpiceManager spiceManager = context.getActiveSpiceManager();
        spiceManager.execute(putRequest, cacheKey, DurationInMillis.ONE_DAY, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }

    /**
     * Builds a RobospiceDeleteRequest, which leaves out the body when the endpoint has none.
     */
    public void doRawDeleteRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback)
    {
        deleteRequest = new RobospiceDeleteRequest(gson);
        deleteRequest.setRequestBody(endpoint);
        SpiceManager spiceManager = context.getActiveSpiceManager();
        spiceManager.execute(deleteRequest, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }

    public void doRawDeleteRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback, Object cacheKey)
    {
        deleteRequest = new RobospiceDeleteRequest(gson);
        deleteRequest.setRequestBody(endpoint);
        SpiceManager spiceManager = context.getActiveSpiceManager();
        spiceManager.execute(deleteRequest, cacheKey, DurationInMillis.ONE_DAY, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }

    @Override
    public void doPostRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback)
    {
        // Unlike the raw variant, this logs the URL here as well as inside the request, so it
        // appears twice.
        Log.d("urlPost", endpoint.getFullUrl());
        postRequest = new RobospicePostRequest(gson);
        postRequest.setRequestBody(endpoint);
        SpiceManager spiceManager = context.getActiveSpiceManager();
        spiceManager.execute(postRequest, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }

    @Override
    public void doGetRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback)
    {
        Log.d("urlGet", endpoint.getFullUrl());
        getRequest = new RobospiceGetRequest();
        getRequest.setRequestBody(endpoint);
        SpiceManager spiceManager = context.getActiveSpiceManager();
        spiceManager.execute(getRequest, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }

    /**
     * The same listener is registered on any request still running under cacheKey and is also
     * given to a cache read limited to one day, so the callback can be reached through either
     * lookup.
     */
    public void callPendingRequest(Object cacheKey, RequestCompletedCallback requestCompletedCallback)
    {
        SpiceManager spiceManager = context.getActiveSpiceManager();
        PendingRequestListener pendingRequestListener = new RobospiceOkHttpPendingRequestListener(requestCompletedCallback);

        spiceManager.addListenerIfPending(String.class, cacheKey, pendingRequestListener);
        spiceManager.getFromCache(String.class, cacheKey, DurationInMillis.ONE_DAY, pendingRequestListener);
    }

    /**
     * Same as doGetRequest except for the URL log here. The request still logs the URL after a
     * successful load.
     */
    public void doRawGetRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback)
    {
        getRequest = new RobospiceGetRequest();
        getRequest.setRequestBody(endpoint);
        SpiceManager spiceManager = context.getActiveSpiceManager();
        spiceManager.execute(getRequest, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }

    /**
     * Uses the one-day cache under cacheKey, as the other cached overloads do.
     */
    public void doRawGetRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback, Object cacheKey)
    {
        getRequest = new RobospiceGetRequest();
        getRequest.setRequestBody(endpoint);
        SpiceManager spiceManager = context.getActiveSpiceManager();
        spiceManager.execute(getRequest, cacheKey, DurationInMillis.ONE_DAY, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }

    /**
     * Sets the endpoint on a new PUT object.
     */
    @Override
    public void doPutRequest(Endpoint endpoint, RequestCompletedCallback requestCompletedCallback)
    {
        // Logs before the request is built. The request logs the URL again just before its
        // exchange.
        Log.d("urlPut",endpoint.getFullUrl());
        putRequest = new RobospicePutRequest(gson);
        putRequest.setRequestBody(endpoint);
        SpiceManager spiceManager = context.getActiveSpiceManager();
        spiceManager.execute(putRequest, new RobospiceOkHttpRequestListener(requestCompletedCallback));
    }
}
