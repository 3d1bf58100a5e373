/*
 * Drives RobospiceSpringRequest from a started activity against the scripted server. It checks
 * each verb's method, path, JSON body and headers, that parallel calls keep their own endpoints,
 * and a client error's status and body. It also checks that a keyed result is served again from
 * cache without a second request.
 */
package com.bellavex.android.networking;

import static org.junit.Assert.assertEquals;

import com.bellavex.android.networking.request.Endpoint;
import com.bellavex.android.networking.request.adapter.robospice.RobospiceSpringRequest;
import com.google.gson.Gson;

import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;

public class RobospiceSpringRequestTest extends SpiceHostTest {

    private Endpoint endpoint(String path, Item body) {
        // No query parameters here, so the recorded paths are bare.
        return new Endpoint.Builder(url(path)).header(Collections.singletonMap("X-Token", "t1")).body(body).build();
    }

    @Test
    public void eachVerbSendsJsonWithTheHeadersAndReturnsTheBody() throws Exception {
        RobospiceSpringRequest http = new RobospiceSpringRequest(startActivity(), new Gson());
        Outcome read = new Outcome();
        Outcome created = new Outcome();
        Outcome updated = new Outcome();
        Outcome deleted = new Outcome();

        server.enqueue(new MockResponse().setBody("[]"));
        http.doGetRequest(endpoint("/items", null), read);
        // "[]" comes back as the raw string, not parsed.
        assertEquals("[]", await(read).result);
        server.enqueue(new MockResponse().setResponseCode(201).setBody("created"));
        http.doPostRequest(endpoint("/items", new Item("a")), created);
        assertEquals("created", await(created).result);
        server.enqueue(new MockResponse().setBody("updated"));
        http.doPutRequest(endpoint("/items/1", new Item("b")), updated);
        assertEquals("updated", await(updated).result);
        server.enqueue(new MockResponse().setBody("deleted"));
        http.doRawDeleteRequest(endpoint("/items/1", null), deleted);
        assertEquals("deleted", await(deleted).result);

        // This adapter sends Content-Type application/json without a charset, on the GET as well,
        // and a DELETE with a null body sends an empty body.
        assertSent("application/json", "GET /items ", "POST /items {\"id\":0,\"name\":\"a\"}",
                "PUT /items/1 {\"id\":0,\"name\":\"b\"}", "DELETE /items/1 ");
    }

    @Test
    public void callsIssuedTogetherEachSendTheirOwnEndpoint() throws Exception {
        RobospiceSpringRequest http = new RobospiceSpringRequest(startActivity(), new Gson());
        // Each answer is its request's path, so the two results show which endpoint each call
        // sent.
        echoPaths();
        Outcome first = new Outcome();
        Outcome second = new Outcome();

        http.doGetRequest(endpoint("/items/1", null), first);
        http.doGetRequest(endpoint("/items/2", null), second);

        assertEquals("/items/1", await(first).result);
        assertEquals("/items/2", await(second).result);
    }

    @Test
    public void clientErrorCarriesStatusAndBody() throws Exception {
        RobospiceSpringRequest http = new RobospiceSpringRequest(startActivity(), new Gson());
        server.enqueue(new MockResponse().setResponseCode(404).setBody("no item"));
        // Queued twice so the outcome is 404 with "no item" whether the GET reaches the server
        // once or twice.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("no item"));
        Outcome outcome = new Outcome();

        http.doRawGetRequest(endpoint("/items/9", null), outcome);

        assertEquals(404, await(outcome).failure.getStatusCode());
        assertEquals("no item", outcome.failure.getResponseBodyAsString());
    }

    @Test
    public void resultIsCachedUnderTheKeyForPendingCallers() throws Exception {
        RobospiceSpringRequest http = new RobospiceSpringRequest(startActivity(), new Gson());
        server.enqueue(new MockResponse().setBody("{\"id\":3}"));
        Outcome first = new Outcome();
        Outcome cached = new Outcome();

        // The third argument is the cache key that callPendingRequest uses below.
        http.doRawPostRequest(endpoint("/items", new Item("a")), first, "created");
        assertEquals("{\"id\":3}", await(first).result);
        // The request has already finished, so the result comes from the cache under "created".
        http.callPendingRequest("created", cached);

        assertEquals("{\"id\":3}", await(cached).result);
        // Only the POST reached the server.
        assertEquals(1, server.getRequestCount());
    }
}
