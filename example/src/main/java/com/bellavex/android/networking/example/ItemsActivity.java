/*
 * Runs one item through its whole life against a live server. Each step starts from the previous
 * step's success callback: an OkHttp POST creates the item, and the id parsed from the reply
 * drives a Retrofit read built by ApiBuilder. A Spring PUT then renames the item, an OkHttp DELETE
 * removes it and a Spring GET reads it again. Each step appends one "step: result" line to a
 * single TextView, so a fully successful run leaves five lines. A failed step shows its status and
 * body and ends the chain there, because then only calls the next step on success.
 */
package com.bellavex.android.networking.example;

import android.os.Bundle;
import android.widget.TextView;

import com.bellavex.android.networking.annotation.Api;
import com.bellavex.android.networking.request.Endpoint;
import com.bellavex.android.networking.request.HttpClientException;
import com.bellavex.android.networking.request.HttpRequestCache;
import com.bellavex.android.networking.request.Payload;
import com.bellavex.android.networking.request.RequestCompletedCallback;
import com.bellavex.android.networking.request.adapter.robospice.RobospiceSpringRequest;
import com.bellavex.android.networking.request.adapter.robospiceokhttp.RobospiceOkHttpRequest;
import com.bellavex.android.networking.support.ApiBuilder;
import com.bellavex.android.networking.support.SpiceActivity;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Creates an item on the server at R.string.base_url, reads it back, updates it, deletes it and
 * reads it once more, and shows each result or failure status on the screen.
 */
public class ItemsActivity extends SpiceActivity {

    @Api(baseUrl = R.string.base_url, errorResponse = Item.class)
    public interface ItemApi {
        @GET("items/{id}")
        Observable<Item> item(@Path("id") int id);
    }

    public static class Item implements Payload {
        /**
         * Integer, not int, so an Item built with only a name has a null id, which Gson leaves
         * out: new Item("first") is sent as {"name":"first"}.
         */
        Integer id;
        String name;

        Item(String name) {
            this.name = name;
        }
    }

    /** Kept for as long as the activity lives. */
    private static class MemoryCache implements HttpRequestCache {
        private final Map<String, String> values = new HashMap<>();

        @Override
        public String getString(String key) {
            return values.get(key);
        }

        @Override
        public void writeString(String key, String value, long duration) {
            // The duration is dropped, so an entry never expires and is only replaced by a later
            // write for the same key.
            values.put(key, value);
        }
    }

    private final Gson gson = new Gson();
    private TextView screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new TextView(this);
        setContentView(screen);
    }

    @Override
    protected void onStart() {
        super.onStart();
        String server = getString(R.string.base_url);
        String items = server + "/items";
        RobospiceOkHttpRequest okHttp = new RobospiceOkHttpRequest(this, gson);
        RobospiceSpringRequest spring = new RobospiceSpringRequest(this, gson);
        // Retrofit needs a base URL ending in "/" so the relative "items/{id}" path resolves under
        // it. Calls run on the io scheduler, and errors handed to the handler given here appear as
        // a "read" line.
        ItemApi api = new ApiBuilder<>(this, ItemApi.class, new MemoryCache(), gson, new Retrofit.Builder()
                .baseUrl(server + "/")
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build().create(ItemApi.class), error -> show("read", error.toString())).fromRepository();

        okHttp.doPostRequest(new Endpoint.Builder(items).body(new Item("first")).build(), then("create", created -> {
            // id is an Integer, so a reply without an id fails here on unboxing.
            int id = gson.fromJson(created, Item.class).id;
            String url = items + "/" + id;
            Endpoint item = new Endpoint.Builder(url).build();
            api.item(id).subscribe(read -> {
                show("read", gson.toJson(read));
                // Update, delete and the final read are nested so that each starts only after the
                // previous one succeeds. The last step passes null as next, so its callback only
                // shows its line.
                spring.doPutRequest(new Endpoint.Builder(url).body(new Item("renamed")).build(),
                        then("update", updated -> okHttp.doRawDeleteRequest(item, then("delete",
                                deleted -> spring.doGetRequest(item, then("read deleted", null))))));
            }, error -> { });
        }));
    }

    private void show(String step, String result) {
        // Each call ends with exactly one newline; the launcher counts these lines to know that
        // all steps are done.
        screen.append(step + ": " + result + "\n");
    }

    /** Shows the step's result and goes on with next, or shows its failure status. */
    private RequestCompletedCallback<String> then(String step, Action1<String> next) {
        return new RequestCompletedCallback<String>() {
            @Override
            public void requestSucceed(String result) {
                show(step, result);
                if (next != null) {
                    next.call(result);
                }
            }

            @Override
            public void requestFailure(HttpClientException exception) {
                // A failure never calls next, so nothing after the failing step is sent.
                show(step, "failed " + exception.getStatusCode() + " " + exception.getResponseBodyAsString());
            }
        };
    }
}
