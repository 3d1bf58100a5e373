package com.bellavex.android.networking.support;

import android.content.Context;

import com.bellavex.android.networking.request.HttpRequestCache;
import com.bellavex.android.networking.request.RequestErrorHandler;
import com.google.gson.Gson;

import java.lang.reflect.Proxy;

/**
 * Create Proxy instances of the API interface
 * developer should be used these method to call this Proxy instance
 */
public class ApiBuilder<T> {

    private Context context;
    /**
     * Held as Class<?> but only ever set from the constructor's Class<T>, which the unchecked
     * casts below rely on.
     */
    private Class<?> apiInterface;
    private HttpRequestCache httpRequestCache;
    private Gson gson;
    private T api;
    private RequestErrorHandler mRequestErrorHandler;
    private String baseUrl;

    /**
     * Create instance of ApiBuilder with mandatory parameters
     * @param context Since we need context instance
     * @param apiInterface to prepare for mapping classLoader
     * @param httpRequestCache to Hold cache
     * @param gson Gson instance used by the handler
     * @param api Implementation of T class
     * @param errorHandler handler for request errors
     */
    public ApiBuilder(Context context, Class<T> apiInterface, HttpRequestCache httpRequestCache, Gson gson, T api, RequestErrorHandler errorHandler) {
        // None of the arguments are checked for null in this class.
        this.context = context;
        this.apiInterface = apiInterface;
        this.httpRequestCache = httpRequestCache;
        this.gson = gson;
        this.api = api;
        this.mRequestErrorHandler = errorHandler;
    }

    /**
     * Call this method to control the repository call, no cache operation in this level.
     * @return Model T
     */
    @SuppressWarnings("unchecked")
    public T fromRepository() {
        // Every call builds a new proxy with its own handler, so only the objects given to the
        // constructor are shared between proxies. The unchecked cast holds because the proxy
        // implements just apiInterface, which the constructor received as Class<T>.
        return (T) Proxy.newProxyInstance(apiInterface.getClassLoader(), new Class<?>[]{apiInterface},
                new ApiInvocationHandler<>(context, apiInterface, httpRequestCache, gson, api, mRequestErrorHandler));
    }

    /**
     * Call this method to control cache operation <br>
     * @return Model T
     */
    @SuppressWarnings("unchecked")
    public T fromCache() {
        // No expiry is passed here, unlike fromCache(long), so the handler is built without one.
        return (T) Proxy.newProxyInstance(apiInterface.getClassLoader(), new Class<?>[]{apiInterface},
                new ApiInvocationHandler<>(context, apiInterface, httpRequestCache, gson, api, mRequestErrorHandler, ApiInvocationHandler.CacheMethod.CACHE));
    }

    /**
     * Same as {@link #fromCache()} with the given cache expiry
     * @param expiry cache expiry passed to the handler
     * @return Model T
     */
    @SuppressWarnings("unchecked")
    public T fromCache(long expiry) {
        // The expiry goes to the handler unchanged; this class neither checks nor converts it.
        return (T) Proxy.newProxyInstance(apiInterface.getClassLoader(), new Class<?>[]{apiInterface},
                new ApiInvocationHandler<>(context, apiInterface, httpRequestCache, gson, api, mRequestErrorHandler, ApiInvocationHandler.CacheMethod.CACHE, expiry));
    }


    /**
     * Call this method to handle both repository and Cache operation with delegation
     * @return Model T
     */
    @SuppressWarnings("unchecked")
    public T fromCacheAndRepository() {
        return (T) Proxy.newProxyInstance(apiInterface.getClassLoader(), new Class<?>[]{apiInterface},
                new ApiInvocationHandler<>(context, apiInterface, httpRequestCache, gson, api, mRequestErrorHandler, ApiInvocationHandler.CacheMethod.CACHE_AND_REPOSITORY));
    }

    /**
     * Uses the CACHE_THEN_UPDATE_CACHE_ONLY cache method
     * @return Model T
     */
    @SuppressWarnings("unchecked")
    public T fromCacheThenUpdateCacheOnly() {
        return (T) Proxy.newProxyInstance(apiInterface.getClassLoader(), new Class<?>[]{apiInterface},
                new ApiInvocationHandler<>(context, apiInterface, httpRequestCache, gson, api, mRequestErrorHandler, ApiInvocationHandler.CacheMethod.CACHE_THEN_UPDATE_CACHE_ONLY));
    }
}
