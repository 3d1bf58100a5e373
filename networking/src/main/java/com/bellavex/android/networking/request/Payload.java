/*
 * Marker type for request bodies, which the request classes serialize to JSON with Gson.
 */
package com.bellavex.android.networking.request;

public interface Payload {
}
