/*
 * Wraps a Retrofit-created api object behind a dynamic proxy. invoke sends Observable-returning
 * GET, POST, PUT and DELETE methods to the matching rx method, and passes every other call
 * straight to the api object. For GET, rxGetRequest builds a cache key from three parts: the base
 * url computed once in the constructor, the @Path-filled template, and the @Query arguments. It
 * then combines httpRequestCache with the network Observable according to cacheMethod. POST, PUT
 * and DELETE only gain an error hook. Errors reach mRequestErrorHandler on every path except two:
 * the bare Observable.just returned on a hit in CACHE or CACHE_THEN_UPDATE_CACHE_ONLY, and that
 * mode's background refresh.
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

/**
 * Proxy handler that forwards each Observable-returning Retrofit call to the real api object and
 * adds response caching for GET requests. The cache key is the full request URI.
 */
public class ApiInvocationHandler<T> implements InvocationHandler {

    /**
     * Target of every reflective call; its methods build the real request Observables that this
     * handler decorates.
     */
    private Object api;
    private RequestErrorHandler mRequestErrorHandler;

    /**
     * Read on every GET call and never changed after construction; the first constructor sets
     * NONE.
     */
    private CacheMethod cacheMethod;
    private Gson gson;
    private Context context;
    /**
     * Entries are keyed by the string from buildUri, and a null from getString is treated as a
     * miss.
     */
    private HttpRequestCache httpRequestCache;
    private Class<?> apiInterface;
    private String baseUrl;
    /**
     * Passed unchanged to every writeString call; the two shorter constructors set 0.
     */
    private long cacheTtl;

    public ApiInvocationHandler(Context context,
                                Class<?> apiInterface,
                                HttpRequestCache httpRequestCache,
                                Gson gson,
                                Object api,
                                RequestErrorHandler requestErrorHandler) {
        this.context = context;
        this.apiInterface = apiInterface;
        // Because getBaseUrl is called from the constructor, a subclass override runs before that
        // subclass's own fields are assigned. It throws NullPointerException when apiInterface
        // carries no @Api.
        this.baseUrl = getBaseUrl(context, apiInterface);
        this.httpRequestCache = httpRequestCache;
        this.gson = gson;
        this.mRequestErrorHandler = requestErrorHandler;
        this.cacheMethod = CacheMethod.NONE;
        this.api = api;
        cacheTtl = 0;
    }

    /**
     * Same as the first constructor, but with an explicit cache mode and a TTL of 0.
     */
    public ApiInvocationHandler(Context context,
                                Class<?> apiInterface,
                                HttpRequestCache httpRequestCache,
                                Gson gson,
                                Object api,
                                RequestErrorHandler requestErrorHandler,
                                CacheMethod cacheMethod) {
        this.context = context;
        this.apiInterface = apiInterface;
        this.baseUrl = getBaseUrl(context, apiInterface);
        this.httpRequestCache = httpRequestCache;
        this.gson = gson;
        this.mRequestErrorHandler = requestErrorHandler;
        this.api = api;
        this.cacheMethod = cacheMethod;

        cacheTtl = 0;
    }

    /**
     * Same as above, with an explicit TTL that is passed unchanged to every cache write.
     */
    public ApiInvocationHandler(Context context,
                                Class<?> apiInterface,
                                HttpRequestCache httpRequestCache,
                                Gson gson,
                                Object api,
                                RequestErrorHandler requestErrorHandler,
                                CacheMethod cacheMethod,
                                long cacheTtl) {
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
        return retrofitBuilder.build().create(apiInterface);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Only methods whose generic return type is Observable<...> and that carry GET, POST, PUT
        // or DELETE are handled. Every other method is passed on to the api object.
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
        // Calls such as toString or equals land here, as does a method returning a raw Observable
        // with no type argument. For a zero-argument method args is null, which Method.invoke
        // accepts.
        return method.invoke(api, args);
    }

    /**
     * A version of -1 means no version segment. For example, base "A" with version "v2" gives
     * "A/v2".
     */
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

    /**
     * Only the two reflection exceptions are caught. An IllegalArgumentException from
     * getObservableReturnType, reached when a valid cache entry is parsed, is thrown straight to
     * the caller of the proxy method.
     */
    protected Object rxGetRequest(Method method, Object[] args) {
        try {
            GET getAnnotation = method.getAnnotation(GET.class);
            // Invoking the method only builds the request Observable. Nothing is sent until
            // something subscribes, so a cache hit below can skip the network entirely.
            final Observable<T> requestObservable = (Observable<T>) method.invoke(api, args);
            // Null @Query arguments are dropped, so calls that differ only by a null argument
            // share one cache key.
            Map<String, String> parameterMap = buildUrlParameters(method.getParameterAnnotations(), args);
            // The key comes from the annotation template and the arguments, not from the request
            // Retrofit sends. Two methods with the same template and queries therefore share an
            // entry.
            final String uri = buildUri(getAnnotation, method.getParameterAnnotations(), args, parameterMap);

            // Emits the cached value first and then the network result. Each network result
            // overwrites the cache entry.
            if (cacheMethod == CacheMethod.CACHE_AND_REPOSITORY) {
                String response = httpRequestCache.getString(uri);
                // An entry that is not valid JSON falls through to the network branch, whose first
                // response then replaces it.
                if (response != null && isValidJsonString(response)) {
                    // This write runs on the api object's thread, because observeOn is applied
                    // only after concat.
                    Observable<T> updatingObservable = requestObservable.doOnNext(result -> {
                        httpRequestCache.writeString(uri, gson.toJson(result), cacheTtl);
                    });
                    // The cached JSON is parsed now, while the Observable is being built, not at
                    // subscription. concat subscribes to updatingObservable only after
                    // Observable.just completes, so the network call starts after the cached item.
                    return Observable.concat(
                            Observable.just((T) gson.fromJson(response, getObservableReturnType(method))),
                            updatingObservable
                    ).observeOn(AndroidSchedulers.mainThread())
                            .doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
                } else {
                    // Here doOnNext comes after observeOn, so the cache write runs on the Android
                    // main thread.
                    return requestObservable
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable))
                            .doOnNext(result -> {
                                httpRequestCache.writeString(uri, gson.toJson(result), cacheTtl);
                            });
                }
            } else if (cacheMethod == CacheMethod.CACHE) {
                String response = httpRequestCache.getString(uri);
                if (response != null && isValidJsonString(response)) {
                    // On a hit the network Observable is never subscribed and nothing is written.
                    // No error hook or observeOn is added.
                    return Observable.just((T) gson.fromJson(response, getObservableReturnType(method)));
                } else {
                    // Only this branch puts doOnError before observeOn, so mRequestErrorHandler
                    // runs on the api object's thread rather than the main thread.
                    return requestObservable
                            .doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable))
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(result -> {
                                httpRequestCache.writeString(uri, gson.toJson(result), cacheTtl);
                            });
                }
            } else if (cacheMethod == CacheMethod.CACHE_THEN_UPDATE_CACHE_ONLY) {
                String response = httpRequestCache.getString(uri);
                if (response != null && isValidJsonString(response)) {
                    // This subscribes right away, so the refresh request is sent when the proxy
                    // method is called, even if the caller never subscribes. Its errors are
                    // printed and never reach mRequestErrorHandler.
                    requestObservable
                            .subscribe(
                                result -> {
                                    httpRequestCache.writeString(uri, gson.toJson(result), cacheTtl);
                                },
                                throwable -> throwable.printStackTrace()
                            );
                    // The caller gets the older cached value; the fresh response only becomes
                    // visible to a later call with the same key.
                    return Observable.just((T) gson.fromJson(response, getObservableReturnType(method)));
                } else {
                    return requestObservable
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable))
                            .doOnNext(result -> {
                                httpRequestCache.writeString(uri, gson.toJson(result), cacheTtl);
                            });
                }
            } else {
                // NONE never reads the cache but still writes every response under uri.
                return requestObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable))
                    .doOnNext(result -> {
                        httpRequestCache.writeString(uri, gson.toJson(result), cacheTtl);
                    });
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            // Reflection failures come back as an error Observable rather than a thrown exception,
            // so both the subscriber and mRequestErrorHandler see them.
            return Observable.error(e).doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            // getCause unwraps the reflection wrapper, so subscribers see the exception the api
            // method itself threw.
            return Observable.error(e.getCause()).doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
        }
    }

    /**
     * POST, PUT and DELETE are never cached and are not moved to the main thread, so they emit on
     * whatever scheduler the api object uses.
     */
    protected Object rxPostRequest(Method method, Object[] args) {
        try {
            final Observable<T> requestObservable = (Observable<T>) method.invoke(api, args);
            return requestObservable.doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return Observable.error(e).doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return Observable.error(e.getCause()).doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
        }
    }

    /**
     * Same steps as rxPostRequest: no cache, no observeOn, and errors forwarded to
     * mRequestErrorHandler.
     */
    protected Object rxPutRequest(Method method, Object[] args) {
        try {
            final Observable<T> requestObservable = (Observable<T>) method.invoke(api, args);
            return requestObservable.doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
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
            final Observable<T> requestObservable = (Observable<T>) method.invoke(api, args);
            return requestObservable.doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return Observable.error(e).doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return Observable.error(e.getCause()).doOnError(throwable -> mRequestErrorHandler.onRequestError(throwable));
        }
    }

    private boolean isReturnTypeObservable(Method method) {
        Type returnType = method.getGenericReturnType();
        // The raw type must be exactly Observable. A subclass does not match, and neither does a
        // raw Observable, which is not a ParameterizedType; both are passed straight to the api
        // object.
        if (returnType instanceof ParameterizedType &&
                ((ParameterizedType) returnType).getRawType() == Observable.class) {
            return true;
        }
        return false;
    }

    /**
     * A plain class argument, as in Observable<Foo>, or a generic one, as in Observable<List<Foo>>,
     * is accepted; any other argument throws here.
     */
    private Type getObservableReturnType(Method method) {
        Type returnType = method.getGenericReturnType();
        if (returnType instanceof ParameterizedType &&
                ((ParameterizedType) returnType).getRawType() == Observable.class) {
            // Index 0 is always present because Observable declares exactly one type parameter.
            Type type = ((ParameterizedType) returnType).getActualTypeArguments()[0];
            if (type instanceof Class || type instanceof ParameterizedType) {
                return type;
            }
        }
        throw new IllegalArgumentException("Must define return type");
    }

    /**
     * Cache key layout: baseUrl + "/" + path + query string. For example, "A/v2" + "/" + "users/5"
     * + "?page=1&".
     */
    protected String buildUri(GET getAnnotation, Annotation[][] paramAnnotations, Object[] args, Map<String, String> requestParameters) {
        // rxGetRequest calls only this GET overload; the three below repeat the same
        // concatenation, reading the template from a different annotation.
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
            // Only the first annotation of each parameter is checked, so @Path must come first.
            // String.replace swaps every occurrence, without URL encoding; for example
            // "users/{id}" with id 5 gives "users/5". A null @Path argument throws
            // NullPointerException.
            if (annotations.length > 0 && annotations[0].annotationType() == Path.class) {
                url = url.replace("{" + ((Path) annotations[0]).value() + "}", args[i].toString());
            }
        }
        return url;
    }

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
     * Each pair is followed by "&", so {page=1} gives "?page=1&". An empty map gives "" because
     * only the "?" was appended. Pair order follows HashMap iteration, and values are not
     * URL-encoded.
     */
    protected String buildQueryString(Map<String, String> parameters) {
        StringBuilder queryStringBuilder = new StringBuilder().append("?");

        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            // A null value never reaches here, since buildUrlParameters leaves out null arguments.
            queryStringBuilder.append(parameter.getKey() + "=" + parameter.getValue());
            queryStringBuilder.append("&");
        }
        return queryStringBuilder.length() == 1 ? "" : queryStringBuilder.toString();
    }

    protected Map<String, String> buildUrlParameters(Annotation[][] paramAnnotations, Object[] args) {
        // A HashMap, so two @Query parameters with the same name keep only the later argument's
        // value.
        Map<String, String> parametersMap = new HashMap<>();

        for (int i = 0; i < paramAnnotations.length; i++) {
            Annotation[] annotations = paramAnnotations[i];
            // As with @Path, @Query must be the first annotation on its parameter, or the argument
            // is left out of the key.
            if (annotations.length > 0 && annotations[0].annotationType() == Query.class) {
                Object param = args[i];
                if (param != null) {
                    String paramKey = ((Query) annotations[0]).value();
                    if (param instanceof String[]) {
                        // A String[] such as {"a", "b"} becomes "a,b"; any other array type falls
                        // through to its toString().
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
     * Guards against a corrupt cache entry. Text that fails to parse is treated as a cache miss,
     * and the network is used instead.
     */
    protected boolean isValidJsonString(String jsonString) {
        try {
            // Parsing into Object.class checks syntax only. An entry that does not match the
            // method's return type still passes here and is parsed later by the GET branch.
            gson.fromJson(jsonString, Object.class);
        } catch (JsonSyntaxException ex) {
            return false;
        }
        return true;
    }

    /**
     * CACHE reads the cache and falls back to the network. CACHE_AND_REPOSITORY emits the cached
     * value and then the network result. CACHE_THEN_UPDATE_CACHE_ONLY emits the cached value and
     * refreshes the cache silently.
     */
    enum CacheMethod {
        /**
         * Never reads the cache, but rxGetRequest still writes each GET response.
         */
        NONE,
        CACHE,
        CACHE_AND_REPOSITORY,
        CACHE_THEN_UPDATE_CACHE_ONLY
    }
}
