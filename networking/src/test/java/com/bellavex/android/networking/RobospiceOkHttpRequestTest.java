/*
 * Drives RobospiceOkHttpRequest from a started activity against the scripted server. It checks
 * what reaches the wire and what reaches the callbacks: the URL with its query, the X-Token
 * header, JSON bodies, failure status and body, retries limited to GET, and the rejoining and
 * caching of keyed requests.
 */
package com.bellavex.android.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bellavex.android.networking.request.Endpoint;
import com.bellavex.android.networking.request.adapter.robospiceokhttp.RobospiceOkHttpRequest;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;

public class RobospiceOkHttpRequestTest extends SpiceHostTest {

    private Endpoint endpoint(String path, Item body) {
        // Every request here carries X-Token t1, which assertSent checks, and lang=en, which shows
        // up in each recorded path.
        return new Endpoint.Builder(url(path)).header(Collections.singletonMap("X-Token", "t1"))
                .urlParams(Collections.singletonMap("lang", "en")).body(body).build();
    }

    @Test
    public void getFromAnActivityReachesRequestSucceed() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"id\":1}"));

        Outcome outcome = new Outcome();
        new RobospiceOkHttpRequest(startActivity(), new Gson()).doGetRequest(endpoint("/items", null), outcome);

        assertEquals("{\"id\":1}", await(outcome).result);
        // The GET has no body, so the line ends with a space and no Content-Type header is sent.
        assertSent(null, "GET /items?lang=en ");
    }

    @Test
    public void postPutAndDeleteSendTheEndpointAndItsJsonBody() throws Exception {
        RobospiceOkHttpRequest http = new RobospiceOkHttpRequest(startActivity(), new Gson());
        Outcome created = new Outcome();
        Outcome updated = new Outcome();
        Outcome deleted = new Outcome();

        server.enqueue(new MockResponse().setResponseCode(201).setBody("created"));
        http.doPostRequest(endpoint("/items", new Item("a")), created);
        assertEquals("created", await(created).result);
        server.enqueue(new MockResponse().setBody("updated"));
        http.doPutRequest(endpoint("/items/1", new Item("b")), updated);
        assertEquals("updated", await(updated).result);
        server.enqueue(new MockResponse().setBody("deleted"));
        http.doRawDeleteRequest(endpoint("/items/1", new Item("c")), deleted);
        assertEquals("deleted", await(deleted).result);

        // Item.id is an int, so Gson writes "id":0 for items built by name; the DELETE sends its
        // body too.
        assertSent("application/json; charset=utf-8", "POST /items?lang=en {\"id\":0,\"name\":\"a\"}",
                "PUT /items/1?lang=en {\"id\":0,\"name\":\"b\"}", "DELETE /items/1?lang=en {\"id\":0,\"name\":\"c\"}");
    }

    @Test
    public void callsIssuedTogetherEachSendTheirOwnEndpoint() throws Exception {
        RobospiceOkHttpRequest http = new RobospiceOkHttpRequest(startActivity(), new Gson());
        // With echoed paths, each answer identifies the request the server saw, so swapped or
        // shared endpoints would show in the results.
        echoPaths();
        Outcome first = new Outcome();
        Outcome second = new Outcome();

        http.doPostRequest(endpoint("/items/1", new Item("a")), first);
        http.doPostRequest(endpoint("/items/2", new Item("b")), second);

        assertEquals("/items/1?lang=en", await(first).result);
        assertEquals("/items/2?lang=en", await(second).result);
    }

    @Test
    public void failuresCarryStatusAndBodyAndOnlyGetIsTriedAgain() throws Exception {
        RobospiceOkHttpRequest http = new RobospiceOkHttpRequest(startActivity(), new Gson());
        for (int i = 0; i < 5; i++) {
            // Responses are served in order: 500 "no 0", 499 "no 1", 498 "no 2", 497 "no 3", 496
            // "no 4".
            server.enqueue(new MockResponse().setResponseCode(500 - i).setBody("no " + i));
        }
        Outcome get = new Outcome();
        Outcome post = new Outcome();
        Outcome put = new Outcome();
        Outcome delete = new Outcome();

        http.doRawGetRequest(endpoint("/items", null), get);
        await(get);
        // The GET went out twice, taking 500 and then 499, and it reports the second answer: 499
        // with "no 1".
        assertEquals(2, server.getRequestCount());
        http.doRawPostRequest(endpoint("/items", new Item("a")), post);
        await(post);
        http.doRawPutRequest(endpoint("/items/1", new Item("b")), put);
        await(put);
        http.doRawDeleteRequest(endpoint("/items/1", null), delete);
        await(delete);

        // Five requests in all means POST, PUT and DELETE went out once each, taking 498, 497 and
        // 496 in turn.
        assertEquals(5, server.getRequestCount());
        assertNull(get.result);
        assertEquals(499, get.failure.getStatusCode());
        assertEquals("no 1", get.failure.getResponseBodyAsString());
        assertEquals(498, post.failure.getStatusCode());
        assertEquals("no 2", post.failure.getResponseBodyAsString());
        assertEquals(497, put.failure.getStatusCode());
        assertEquals(496, delete.failure.getStatusCode());
        assertEquals("no 4", delete.failure.getResponseBodyAsString());
    }

    @Test
    public void pendingRequestsAreRejoinedAndTheirResultsCachedUnderTheKey() throws Exception {
        RobospiceOkHttpRequest http = new RobospiceOkHttpRequest(startActivity(), new Gson());
        server.enqueue(new MockResponse().setBody("slow").setBodyDelay(500, TimeUnit.MILLISECONDS));
        Outcome first = new Outcome();
        Outcome rejoined = new Outcome();
        Outcome cached = new Outcome();

        // The key ties later callers to this request; the 500 ms body delay keeps it pending when
        // callPendingRequest is first called.
        http.doRawGetRequest(endpoint("/items", null), first, "items");
        http.callPendingRequest("items", rejoined);
        await(() -> rejoined.results.contains("slow"));
        assertEquals("slow", await(first).result);
        // Called after completion, so this is answered from the result cached under "items".
        http.callPendingRequest("items", cached);

        assertEquals("slow", await(cached).result);
        // A single server request shows that neither the rejoin nor the cached read went to the
        // network.
        assertEquals(1, server.getRequestCount());
    }
}
