/*
 * Supplies header name/value pairs that Endpoint.Builder.authorize merges into a request's
 * headers.
 */
package com.bellavex.android.networking.request;

import java.util.Map;

public interface Authorization {
    Map<String, String> authorizationHeader();
}
