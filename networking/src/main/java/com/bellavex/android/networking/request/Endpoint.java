/*
 * Describes one HTTP call: base URL, query parameters, headers, an optional Payload body and the
 * expected response type, plus a full URL built from the base and the parameters. Instances come
 * from either constructor or from Builder, and both run generateFullUrl once at construction.
 * Changing the base URL or the parameters later through setters leaves the stored full URL as it
 * was until generateFullUrl or setFullUrl is called. The request classes read getFullUrl and
 * getBody only when they execute.
 */
package com.bellavex.android.networking.request;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Endpoint {
    private String generatedUrl;
    private String baseUrl;
    private Map<String, String> header;
    private Map<String, String> urlParams;
    private Payload body;
    private Class<?> responsePayloadType;

    /**
     * Leaves responsePayloadType null, and keeps the passed maps as they are rather than copying
     * them.
     */
    public Endpoint(String baseUrl, LinkedHashMap<String, String> urlParams, LinkedHashMap<String, String> header,
                    Payload body) {
        this.baseUrl = baseUrl;
        this.header = header;
        this.urlParams = urlParams;
        this.body = body;
        generateFullUrl();
    }

    /**
     * Takes the builder's own header map, so later changes made through that builder also show up
     * in this endpoint.
     */
    public Endpoint(Builder builder) {
        baseUrl = builder.baseUrl;
        header = builder.header;
        urlParams = builder.urlParams;
        body = builder.body;
        responsePayloadType = builder.responsePayloadType;
        generateFullUrl();
    }

    /**
     * Appends each parameter as key=value, joined by '&', in the map's iteration order: base
     * "/items" with {page=2, size=10} gives "/items?page=2&size=10". Null parameters leave the
     * base URL unchanged, while an empty map leaves a trailing '?'. Keys and values are inserted
     * exactly as given.
     */
    public void generateFullUrl() {
        generatedUrl = baseUrl;
        if (urlParams != null) {
            generatedUrl += "?";
            for (int i = 0; i < urlParams.size(); i++) {
                String key = (String) urlParams.keySet().toArray()[i];
                String value = urlParams.get(key);
                generatedUrl += key + "=" + value;
                if (i + 1 != urlParams.size()) {
                    generatedUrl += "&";
                }
            }
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }
    /**
     * Returns the URL from the last generateFullUrl or setFullUrl call, not one recomputed from
     * the current fields.
     */
    public String getFullUrl() {
        return generatedUrl;
    }

    public void setFullUrl(String generatedUrl) {
        this.generatedUrl = generatedUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setResponsePayloadType(Class<?> payloadType) {
        this.responsePayloadType = payloadType;
    }

    public Class<?> getResponsePayloadType() {
        return responsePayloadType;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public Map<String, String> getUrlParams() {
        return urlParams;
    }

    public void setUrlParams(Map<String, String> urlParams) {
        this.urlParams = urlParams;
    }

    public Payload getBody() {
        return body;
    }

    public void setBody(Payload body) {
        this.body = body;
    }

    public static class Builder {
        private final String baseUrl;
        private Map<String, String> header;
        private Map<String, String> urlParams;
        private Payload body;
        private Class<?> responsePayloadType;
        /**
         * Shared by every Builder, so setDefaultAuthorization must be called before any
         * authorize() call or the lookup has nothing to call.
         */
        private static Authorization authorization;

        public Builder(String baseUrl) {
            header = new HashMap<>();
            this.baseUrl = baseUrl;
        }

        /**
         * Merges into the existing headers, so a later call overwrites earlier entries that have
         * the same name.
         */
        public Builder header(Map<String, String> header) {
            this.header.putAll(header);
            return this;
        }

        public Builder urlParams(Map<String, String> urlParams) {
            this.urlParams = urlParams;
            return this;
        }

        public Builder body(Payload body) {
            this.body = body;
            return this;
        }

        public Builder responsePayloadType(Class<?> responseType) {
            this.responsePayloadType = responseType;
            return this;
        }

        /**
         * Copies the default authorization headers in at the point of the call: they overwrite
         * same-named headers added earlier, and headers added afterwards overwrite them.
         */
        public Builder authorize() {
            header.putAll(authorization.authorizationHeader());
            return this;
        }

        public static void setDefaultAuthorization(Authorization authorization) {
            Builder.authorization = authorization;
        }

        public Endpoint build() {
            return new Endpoint(this);
        }
    }
}
