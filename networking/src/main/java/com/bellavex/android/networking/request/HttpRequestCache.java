package com.bellavex.android.networking.request;

/**
 * HttpRequestCache Interface
 */
public interface HttpRequestCache {

    /**
     * Get Data which is string format from cache
     * @param key cache key
     * @return cached string
     */
    String getString(String key);

    /**
     * Store Strings to cache area, and it should be expired from this interface
     * @param key cache key
     * @param value string to store
     * @param duration in milliseconds
     */
    void writeString(String key, String value, long duration);
}
