/*
 * Acts as a reflection proxy handler in front of a Retrofit-built api object, forwarding each call
 * to that object and wrapping the Observable it returns. invoke sends Observable-returning methods
 * with a GET, POST, PUT or DELETE annotation to per-verb helpers; everything else goes straight to
 * the api object. GET calls also build a cache key from the base url, the path template with @Path
 * values filled in, and the @Query values. They then read or write HttpRequestCache according to
 * the CacheMethod fixed at construction. Wrapped Observables report errors to the
 * RequestErrorHandler, and most of them deliver results on the Android main thread.
 */
package com.bellavex.android.networking.support;

import android.content.Context;
import android.text.TextUtils;

import com.bellavex.android.networking.annotation.Api;
import com.bellavex.android.networking.request.HttpRequestCache;
import com.bellavex.android.networking.request.RequestErrorHandler;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class ApiInvocationHandler<T> implements InvocationHandler {

    private Context context;
    private Class<?> apiInterface;
    private HttpRequestCache httpRequestCache;
    private Gson gson;
    /**
     * Target of every forwarded call; each helper gets its Observable by invoking the same Method
     * on this object.
     */
    private Object api;
    /**
     * Expiry passed to each cache write; all writes from one handler share it.
     */
    private long cacheTtl;
    private CacheMethod cacheMethod;
    /**
     * Resolved once in the constructor, so later resource changes are not picked up; it prefixes
     * every cache key.
     */
    private String baseUrl;
    private RequestErrorHandler mRequestErrorHandler;

    /**
     * Defaults to CacheMethod.NONE and a ttl of 0. GET responses are still written to the cache,
     * but never read back.
     */
    public ApiInvocationHandler(Context context, Class<?> apiInterface, HttpRequestCache httpRequestCache, Gson gson, Object api, RequestErrorHandler requestErrorHandler) {
        this.context = context;
        this.apiInterface = apiInterface;
        this.baseUrl = getBaseUrl(context, apiInterface);
        this.httpRequestCache = httpRequestCache;
        this.gson = gson;
        this.mRequestErrorHandler = requestErrorHandler;
        this.cacheMethod = CacheMethod.NONE;
        this.api = api;
        this.cacheTtl = 0;
    }

    /**
     * Same as the first constructor, but the caller chooses the cache mode; the ttl stays 0.
     */
    public ApiInvocationHandler(Context context, Class<?> apiInterface, HttpRequestCache httpRequestCache, Gson gson, Object api, RequestErrorHandler requestErrorHandler, CacheMethod cacheMethod) {
        this.context = context;
        this.apiInterface = apiInterface;
        this.baseUrl = getBaseUrl(context, apiInterface);
        this.httpRequestCache = httpRequestCache;
        this.gson = gson;
        this.mRequestErrorHandler = requestErrorHandler;
        this.api = api;
        this.cacheMethod = cacheMethod;
        this.cacheTtl = 0;
    }

    /**
     * Full form: cache mode and ttl both come from the caller, and cacheTtl goes unchanged to
     * every writeString call.
     */
    public ApiInvocationHandler(Context context, Class<?> apiInterface, HttpRequestCache httpRequestCache, Gson gson, Object api, RequestErrorHandler requestErrorHandler, CacheMethod cacheMethod, long cacheTtl) {
        this.context = context;
        this.apiInterface = apiInterface;
        this.baseUrl = getBaseUrl(context, apiInterface);
        this.httpRequestCache = httpRequestCache;
        this.gson = gson;
        this.mRequestErrorHandler = requestErrorHandler;
        this.api = api;
        this.cacheMethod = cacheMethod;
        this.cacheTtl = cacheTtl;
    }

    private Object createApi(Class<?> apiInterface, Retrofit.Builder retrofitBuilder) {
        return retrofitBuilder
                .build()
                .create(apiInterface);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // A raw, non-parameterized Observable return type fails this check, so such methods skip
        // every wrapper and are forwarded as is.
        if (isReturnTypeObservable(method)) {
            if (method.isAnnotationPresent(GET.class)) {
                return rxGetRequest(method, args);
            } else if (method.isAnnotationPresent(POST.class)) {
                return rxPostRequest(method, args);
            } else if (method.isAnnotationPresent(PUT.class)) {
                return rxPutRequest(method, args);
            } else if (method.isAnnotationPresent(DELETE.class)) {
                return rxDeleteRequest(method, args);
            }
        }
        // Methods without an Observable return type or an HTTP annotation, equals, hashCode and
        // toString among them, are passed on to the api object.
        return method.invoke(api, args);
    }

    protected String getBaseUrl(Context context, Class<?> apiInterface) {
        Api apiAnnotation = apiInterface.getAnnotation(Api.class);
        int baseUrlResourceId = apiAnnotation.baseUrl();
        int versionResourceId = apiAnnotation.version();
        String baseUrl = context.getString(baseUrlResourceId);
        if (versionResourceId != -1) {
            baseUrl += "/" + context.getString(versionResourceId);
        }
        return baseUrl;
    }

    // Picks the response source by cacheMethod:
    //   - NONE : repository, caching each response
    //   - CACHE_AND_REPOSITORY : cached response first, then repository
    //   - CACHE : cached response if present, else repository
    //   - CACHE_THEN_UPDATE_CACHE_ONLY : cached response if present, the repository only refreshes the cache
    protected Object rxGetRequest(Method method, Object[] args) {
        try {
            GET getAnnotation = method.getAnnotation(GET.class);
            // The api object is invoked before the cache is checked in every mode, so the request
            // Observable exists even when a cached value is returned instead.
            Observable<T> requestObservable = (Observable<T>) method.invoke(api, args);
            // Both the query map and the uri come from the same args, so identical calls produce
            // identical cache keys.
            Map<String, String> parameterMap = buildUrlParameters(method.getParameterAnnotations(), args);
            String uri = buildUri(getAnnotation, method.getParameterAnnotations(), args, parameterMap);

            if (cacheMethod == CacheMethod.CACHE_AND_REPOSITORY) {
                String response = httpRequestCache.getString(uri);
                if (response != null && isValidJsonString(response)) {
                    // doOnNext is attached before concat, so only repository results are written
                    // back; the cached value replayed first is not rewritten.
                    requestObservable = requestObservable.doOnNext((result) ->
                            httpRequestCache.writeString(uri, gson.toJson(result), cacheTtl)
                    );

                    // The cached JSON is parsed to the Observable's type argument, so subscribers
                    // get the cached item and then the fresh one. Errors raised by either source
                    // go to the handler.
                    return Observable.concat(Observable.just((T) gson.fromJson(response, getObservableReturnType(method))), requestObservable)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
                }

                // No usable cache entry: this behaves like NONE. Because doOnNext comes after
                // observeOn, the cache write runs on the main thread.
                return requestObservable
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable))
                        .doOnNext((result) -> httpRequestCache.writeString(uri, gson.toJson(result), cacheTtl));
            } else if (cacheMethod == CacheMethod.CACHE) {
                String response = httpRequestCache.getString(uri);
                if (response != null && isValidJsonString(response)) {
                    // A cache hit returns immediately without observeOn or the error handler; the
                    // repository Observable built above is never subscribed here.
                    return Observable.just((T) gson.fromJson(response, getObservableReturnType(method)));
                }

                return requestObservable
                        .doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext((result) -> httpRequestCache.writeString(uri, gson.toJson(result), cacheTtl));
            } else if (cacheMethod == CacheMethod.CACHE_THEN_UPDATE_CACHE_ONLY) {
                String response = httpRequestCache.getString(uri);
                if (response != null && isValidJsonString(response)) {
                    // Subscribes right away, so the request starts before the caller subscribes.
                    // Its result only refreshes the cache, and its errors are printed but not
                    // passed to mRequestErrorHandler.
                    requestObservable.subscribe((result) ->
                            httpRequestCache.writeString(uri, gson.toJson(result), cacheTtl),
                            (throwable -> throwable.printStackTrace())
                    );

                    // The caller sees only the older cached value; the fresh result is visible
                    // only on a later call that reads the cache.
                    return Observable.just((T) gson.fromJson(response, getObservableReturnType(method)));
                }

                return requestObservable
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable))
                        .doOnNext((result) -> httpRequestCache.writeString(uri, gson.toJson(result), cacheTtl));
            } else {
                return requestObservable
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable))
                        .doOnNext((response) -> httpRequestCache.writeString(uri, gson.toJson(response), cacheTtl));
            }
        } catch (IllegalAccessException e) {
            // Reflection failures end in Observable.error(). The subscriber gets the error, and
            // so does mRequestErrorHandler.
            e.printStackTrace();
            return Observable.error(e).doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            // The InvocationTargetException is unwrapped, so subscribers and the handler see the
            // exception thrown inside the api method itself.
            return Observable.error(e.getCause()).doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
        }
    }

    /**
     * POST, PUT and DELETE share this shape: no cache read or write, only main-thread delivery and
     * error reporting. The reflection failures are handled the same way as in rxGetRequest.
     */
    protected Object rxPostRequest(Method method, Object[] args) {
        try {
            Observable<T> requestObservable = (Observable<T>) method.invoke(api, args);
            return requestObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return Observable.error(e).doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return Observable.error(e.getCause()).doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
        }
    }

    protected Object rxPutRequest(Method method, Object[] args) {
        try {
            Observable<T> requestObservable = (Observable<T>) method.invoke(api, args);
            return requestObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return Observable.error(e).doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return Observable.error(e.getCause()).doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
        }
    }

    protected Object rxDeleteRequest(Method method, Object[] args) {
        try {
            Observable<T> requestObservable = (Observable<T>) method.invoke(api, args);
            return requestObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return Observable.error(e).doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return Observable.error(e.getCause()).doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
        }
    }

    /**
     * Compares the raw type by identity, so only rx.Observable counts; Observable subclasses or
     * other reactive types do not.
     */
    private boolean isReturnTypeObservable(Method method) {
        Type returnType = method.getGenericReturnType();
        if (returnType instanceof ParameterizedType && ((ParameterizedType) returnType).getRawType() == Observable.class) {
            return true;
        }

        return false;
    }

    /**
     * Gives Gson the full generic type to parse cached JSON into, so a cached
     * Observable<List<Foo>> comes back as a List of Foo and not of maps.
     */
    private Type getObservableReturnType(Method method) {
        Type returnType = method.getGenericReturnType();
        if (returnType instanceof ParameterizedType && ((ParameterizedType) returnType).getRawType() == Observable.class) {
            // A plain class argument, or a generic one such as Observable<List<Foo>>, is accepted.
            // Any other argument throws IllegalArgumentException, which the callers do not catch.
            Type type = ((ParameterizedType) returnType).getActualTypeArguments()[0];

            if (type instanceof Class<?> || type instanceof ParameterizedType) {
                return type;
            }
        }

        throw new IllegalArgumentException("Must define return type");
    }

    /**
     * Joins the base url, the filled-in path and the query string. Example: baseUrl "host/v1",
     * path "users/42", query {page=2} give "host/v1/users/42?page=2&". rxGetRequest uses the
     * result as the cache key.
     */
    protected String buildUri(GET getAnnotation, Annotation[][] paramAnnotations, Object[] args, Map<String, String> requestParameters) {
        return baseUrl + "/" + buildUrl(getAnnotation, paramAnnotations, args) + buildQueryString(requestParameters);
    }

    protected String buildUri(POST postAnnotation, Annotation[][] paramAnnotations, Object[] args, Map<String, String> requestParameters) {
        return baseUrl + "/" + buildUrl(postAnnotation, paramAnnotations, args) + buildQueryString(requestParameters);
    }

    protected String buildUri(PUT putAnnotation, Annotation[][] paramAnnotations, Object[] args, Map<String, String> requestParameters) {
        return baseUrl + "/" + buildUrl(putAnnotation, paramAnnotations, args) + buildQueryString(requestParameters);
    }

    protected String buildUri(DELETE deleteAnnotation, Annotation[][] paramAnnotations, Object[] args, Map<String, String> requestParameters) {
        return baseUrl + "/" + buildUrl(deleteAnnotation, paramAnnotations, args) + buildQueryString(requestParameters);
    }

    protected String buildUrl(GET getAnnotation, Annotation[][] paramAnnotations, Object[] args) {
        String url = getAnnotation.value();
        for (int i = 0; i < paramAnnotations.length; i++) {
            Annotation[] annotations = paramAnnotations[i];
            // Only a parameter's first annotation is examined, so a @Path listed after another
            // annotation is ignored. A null @Path argument throws NullPointerException on
            // toString.
            if (annotations.length > 0 && annotations[0].annotationType() == Path.class) {
                url = url.replace("{" + ((Path) annotations[0]).value() + "}", args[i].toString());
            }
        }
        return url;
    }

    /**
     * Same substitution as the GET overload, reading the template from the POST annotation.
     */
    protected String buildUrl(POST postAnnotation, Annotation[][] paramAnnotations, Object[] args) {
        String url = postAnnotation.value();
        for (int i = 0; i < paramAnnotations.length; i++) {
            Annotation[] annotations = paramAnnotations[i];
            if (annotations.length > 0 && annotations[0].annotationType() == Path.class) {
                url = url.replace("{" + ((Path) annotations[0]).value() + "}", args[i].toString());
            }
        }
        return url;
    }

    /**
     * Same substitution as the GET overload, reading the template from the PUT annotation.
     */
    protected String buildUrl(PUT putAnnotation, Annotation[][] paramAnnotations, Object[] args) {
        String url = putAnnotation.value();
        for (int i = 0; i < paramAnnotations.length; i++) {
            Annotation[] annotations = paramAnnotations[i];
            if (annotations.length > 0 && annotations[0].annotationType() == Path.class) {
                url = url.replace("{" + ((Path) annotations[0]).value() + "}", args[i].toString());
            }
        }
        return url;
    }

    /**
     * Same substitution as the GET overload, reading the template from the DELETE annotation.
     */
    protected String buildUrl(DELETE deleteAnnotation, Annotation[][] paramAnnotations, Object[] args) {
        String url = deleteAnnotation.value();
        for (int i = 0; i < paramAnnotations.length; i++) {
            Annotation[] annotations = paramAnnotations[i];
            if (annotations.length > 0 && annotations[0].annotationType() == Path.class) {
                url = url.replace("{" + ((Path) annotations[0]).value() + "}", args[i].toString());
            }
        }
        return url;
    }

    /**
     * Keys and values are appended without URL encoding. Entry order follows HashMap iteration,
     * not parameter order, and that order becomes part of the cache key.
     */
    protected String buildQueryString(Map<String, String> parameters) {
        StringBuilder queryStringBuilder = new StringBuilder("?");

        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            queryStringBuilder.append(parameter.getKey() + "=" + parameter.getValue());
            queryStringBuilder.append("&"); // appended even after the last parameter
        }
        // Length 1 means only the leading "?" was written, so an empty map yields "" and the uri
        // has no trailing "?".
        return queryStringBuilder.length() == 1 ? "" : queryStringBuilder.toString();
    }

    protected Map<String, String> buildUrlParameters(Annotation[][] paramAnnotations, Object[] args) {
        Map<String, String> parametersMap = new HashMap<>();
        for (int i = 0; i < paramAnnotations.length; i++) {
            Annotation[] annotations = paramAnnotations[i];

            if (annotations.length > 0 && annotations[0].annotationType() == Query.class) {
                Object param = args[i];
                // Null query arguments are left out entirely, so calls that differ only by a null
                // query value share a cache key.
                if (param != null) {
                    String paramKey = ((Query) annotations[0]).value();
                    // String arrays are joined with commas, so {"a","b"} becomes "a,b". Other
                    // arrays and collections fall back to their toString.
                    if (param instanceof String[]) {
                        parametersMap.put(paramKey, TextUtils.join(",", (String[]) param));
                    } else {
                        parametersMap.put(paramKey, param.toString());
                    }
                }
            }
        }
        return parametersMap;
    }

    /**
     * Parsing into Object.class accepts any well-formed JSON, whether object, array or primitive.
     * Only JsonSyntaxException is treated as invalid, so an unreadable cache entry makes every
     * cache mode go to the repository.
     */
    protected boolean isValidJsonString(String jsonString) {
        try {
            gson.fromJson(jsonString, Object.class);
        } catch (JsonSyntaxException ex) {
            return false;
        }
        return true;
    }

    /**
     * rxGetRequest checks three of these values by name; NONE and any value added later fall into
     * its final branch.
     */
    enum CacheMethod {
        NONE,
        CACHE,
        CACHE_AND_REPOSITORY,
        CACHE_THEN_UPDATE_CACHE_ONLY
    }
}
