/*
 * Exercises ApiBuilder's cache modes over a Retrofit ItemApi that calls the mock server, with a
 * map-backed cache that the test can seed and inspect. Reads are cached under a key built from the
 * @Api base URL and version, writes pass through uncached, and errors go to the handler given to
 * the builder. Each test seeds cache entries or server responses, subscribes through names, and
 * checks what was emitted, what reached the server and what the cache holds.
 */
package com.bellavex.android.networking.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellavex.android.networking.R;
import com.bellavex.android.networking.SpiceHostTest;
import com.bellavex.android.networking.annotation.Api;
import com.bellavex.android.networking.request.HttpRequestCache;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;

public class ApiBuilderTest extends SpiceHostTest {
    /**
     * The key for item(5, "en"): it uses the annotation's base URL and version rather than the
     * mock server's address, then the path, "?" and each query pair followed by "&".
     */
    private static final String KEY = "http://api.example.test/v2/items/5?lang=en&";

    @Api(baseUrl = R.string.api_base_url, version = R.string.api_version, errorResponse = Item.class)
    public interface ItemApi {
        @GET("items/{id}")
        Observable<Item> item(@Path("id") int id, @Query("lang") String lang);

        @GET("items")
        Observable<List<Item>> items();

        @POST("items")
        Observable<Item> create(@Body Item item);

        @PUT("items/{id}")
        Observable<Item> update(@Path("id") int id, @Body Item item);

        @DELETE("items/{id}")
        Observable<Item> delete(@Path("id") int id);
    }

    /** The caller's cache: strings by key, with the duration each was written with. */
    static class MapCache implements HttpRequestCache {
        final Map<String, String> values = new HashMap<>();
        /**
         * Lets tests check the expiry each entry was written with.
         */
        final Map<String, Long> durations = new HashMap<>();

        @Override
        public String getString(String key) {
            return values.get(key);
        }

        @Override
        public void writeString(String key, String value, long duration) {
            values.put(key, value);
            durations.put(key, duration);
        }
    }

    private final MapCache cache = new MapCache();
    private final List<Throwable> errors = new ArrayList<>();
    private ApiBuilder<ItemApi> builder;

    @Before
    public void buildApi() {
        ItemApi api = new Retrofit.Builder().baseUrl(url("/"))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create()).build().create(ItemApi.class);
        // errors::add collects whatever the builder hands to its error handler, for the error
        // test.
        builder = new ApiBuilder<>(RuntimeEnvironment.getApplication(), ItemApi.class, cache, new Gson(), api, errors::add);
    }

    private void serve(String name) {
        // Every served item has id 5; only the name tells responses apart.
        server.enqueue(new MockResponse().setBody("{\"id\":5,\"name\":\"" + name + "\"}"));
    }

    /** Subscribes and waits for the end; the names emitted, in order. */
    private List<String> names(Observable<Item> items) throws InterruptedException {
        List<String> names = new ArrayList<>();
        // An array so the lambdas can set it; an error ends the wait just like completion, leaving
        // names as emitted so far.
        boolean[] ended = new boolean[1];
        items.subscribe(item -> names.add(item.name), error -> ended[0] = true, () -> ended[0] = true);
        await(() -> ended[0]);
        return names;
    }

    @Test
    public void fromRepositoryReadsTheServerAndCachesUnderTheResourceUrl() throws Exception {
        serve("fresh");

        assertEquals(List.of("fresh"), names(builder.fromRepository().item(5, "en")));
        assertEquals("/items/5?lang=en", server.takeRequest().getPath());
        // The raw response body is what gets cached.
        assertEquals("{\"id\":5,\"name\":\"fresh\"}", cache.values.get(KEY));
    }

    @Test
    public void fromCacheServesAValidEntryElseTheServerWithTheExpiry() throws Exception {
        cache.values.put(KEY, "{\"id\":5,\"name\":\"cached\"}");
        assertEquals(List.of("cached"), names(builder.fromCache().item(5, "en")));
        assertEquals(0, server.getRequestCount());

        // Truncated JSON, so the entry cannot be parsed and the server is asked instead.
        cache.values.put(KEY, "{\"id\":5,\"name\":");
        serve("fresh");
        assertEquals(List.of("fresh"), names(builder.fromCache(60_000).item(5, "en")));
        // fromCache(60_000) passes its duration to writeString together with the fresh value.
        assertEquals(Long.valueOf(60_000), cache.durations.get(KEY));

        serve("other");
        assertEquals(List.of("other"), names(builder.fromCache().item(6, "en")));
        // id 6 has its own key, so it missed the cache; the count of 2 is the two misses.
        assertEquals(2, server.getRequestCount());

        // A call without query parameters keys on the bare URL, with no "?".
        cache.values.put("http://api.example.test/v2/items", "[{\"id\":5,\"name\":\"listed\"}]");
        assertEquals("listed", builder.fromCache().items().toBlocking().single().get(0).name);
    }

    @Test
    public void fromCacheAndRepositoryGivesTheCachedThenTheServerValue() throws Exception {
        cache.values.put(KEY, "{\"id\":5,\"name\":\"cached\"}");
        serve("fresh");

        // Both values come out, cached first; the fresh one then replaces the entry.
        assertEquals(List.of("cached", "fresh"), names(builder.fromCacheAndRepository().item(5, "en")));
        assertTrue(cache.values.get(KEY).contains("fresh"));
    }

    @Test
    public void fromCacheThenUpdateCacheOnlyGivesTheCachedValueAndRefreshesTheCache() throws Exception {
        cache.values.put(KEY, "{\"id\":5,\"name\":\"cached\"}");
        serve("fresh");

        assertEquals(List.of("cached"), names(builder.fromCacheThenUpdateCacheOnly().item(5, "en")));
        // Only the cache sees the server's answer, so the test waits for the entry to change.
        await(() -> cache.values.get(KEY).contains("fresh"));
    }

    @Test
    public void errorsReachTheHandlerAndWritesPassThroughUncached() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        // The 500 ends the stream with no item emitted.
        assertEquals(List.of(), names(builder.fromRepository().item(5, "en")));
        assertEquals(500, ((HttpException) errors.get(0)).code());

        ItemApi api = builder.fromCacheAndRepository();
        serve("created");
        serve("updated");
        serve("deleted");
        assertEquals(List.of("created"), names(api.create(new Item("a"))));
        assertEquals(List.of("updated"), names(api.update(5, new Item("b"))));
        assertEquals(List.of("deleted"), names(api.delete(5)));
        for (String expected : new String[] {"GET /items/5?lang=en", "POST /items", "PUT /items/5", "DELETE /items/5"}) {
            RecordedRequest request = server.takeRequest();
            assertEquals(expected, request.getMethod() + " " + request.getPath());
        }
        // The GET failed and writes are not cached, so nothing was stored.
        assertTrue(cache.values.isEmpty());
    }
}
