/*
 * Checks how Endpoint.Builder assembles URLs and headers. Query parameters keep their insertion
 * order, and a default authorization provider overrides a same-named header when authorize is
 * called. The full URL is fixed at build time until generateFullUrl runs again.
 */
package com.bellavex.android.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.bellavex.android.networking.request.Endpoint;
import com.bellavex.android.networking.request.Payload;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class EndpointTest {

    @After
    public void clearAuthorization() {
        // The default authorization is static, so it is cleared after each test to keep it from
        // reaching the next one.
        Endpoint.Builder.setDefaultAuthorization(null);
    }

    private static LinkedHashMap<String, String> params(String... keysAndValues) {
        // LinkedHashMap keeps the pairs in the order given, which the URL assertions depend on; an
        // odd number of arguments throws on the missing value.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    @Test
    public void builderGivesTheFullUrlInParameterOrderAndMergesAuthorization() {
        Endpoint.Builder.setDefaultAuthorization(() -> Collections.singletonMap("Authorization", "Bearer abc"));
        Map<String, String> headers = new HashMap<>(params("Authorization", "old", "Accept", "application/json"));
        Payload body = new Payload() { };

        Endpoint endpoint = new Endpoint.Builder("http://host/items").urlParams(params("q", "x", "page", "2", "a", "1"))
                .header(headers).authorize().body(body).responsePayloadType(String.class).build();

        assertEquals("http://host/items?q=x&page=2&a=1", endpoint.getFullUrl());
        // Map equality ignores order; what matters is that "Bearer abc" replaced "old" while
        // Accept stayed.
        assertEquals(params("Authorization", "Bearer abc", "Accept", "application/json"), endpoint.getHeader());
        assertSame(body, endpoint.getBody());
        assertEquals(String.class, endpoint.getResponsePayloadType());
    }

    @Test
    public void fullUrlIsRebuiltOnlyOnRequest() {
        assertEquals("http://host/a", new Endpoint.Builder("http://host/a").build().getFullUrl());
        // An empty parameter map still appends "?", unlike having no map at all.
        assertEquals("http://host/a?", new Endpoint.Builder("http://host/a").urlParams(params()).build().getFullUrl());

        Endpoint endpoint = new Endpoint("http://host/a", params("x", "1"), null, null);
        endpoint.setBaseUrl("http://host/b");
        assertEquals("http://host/a?x=1", endpoint.getFullUrl());
        endpoint.generateFullUrl();
        assertEquals("http://host/b?x=1", endpoint.getFullUrl());
    }
}
