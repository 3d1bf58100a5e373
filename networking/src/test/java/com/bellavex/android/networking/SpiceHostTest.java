/*
 * Sets up, for each test, a JacksonSpringAndroidSpiceService that bindService connects to, a
 * MockWebServer on a free local port, and at most one activity, and tears them all down
 * afterwards. Tests issue requests from startActivity's activity and wait with await, which pumps
 * the main looper because results arrive there. They then inspect the Outcome and the server's
 * recorded requests. Teardown finishes the activity before the server and the service go down.
 */
package com.bellavex.android.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bellavex.android.networking.request.HttpClientException;
import com.bellavex.android.networking.request.Payload;
import com.bellavex.android.networking.request.RequestCompletedCallback;
import com.bellavex.android.networking.support.SpiceActivity;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import roboguice.RoboGuice;

/**
 * The Android host's part for tests: a real JacksonSpringAndroidSpiceService that bindService hands
 * out, a scripted server on 127.0.0.1, and a wait that runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SpiceHostTest {
    protected final MockWebServer server = new MockWebServer();
    private ServiceController<JacksonSpringAndroidSpiceService> spiceService;
    /**
     * Set only by startActivity; stopHost destroys it when it is present.
     */
    private ActivityController<AppActivity> activity;

    /** An app's activity, with nothing of its own. */
    public static class AppActivity extends SpiceActivity {
    }

    /** A JSON body for requests and responses. */
    public static class Item implements Payload {
        public int id;
        public String name;

        public Item(String name) {
            this.name = name;
        }
    }

    /** Records what a request hands its callback. */
    public static class Outcome implements RequestCompletedCallback<String> {
        public final List<String> results = new ArrayList<>();
        /**
         * The latest success; results keeps every success in order.
         */
        public String result;
        public HttpClientException failure;
        /**
         * Set by either callback, so await(Outcome) ends on failure as well as on success.
         */
        public boolean done;

        @Override
        public void requestSucceed(String result) {
            this.result = result;
            results.add(result);
            done = true;
        }

        @Override
        public void requestFailure(HttpClientException exception) {
            failure = exception;
            done = true;
        }
    }

    @Before
    public void startHost() throws Exception {
        RoboGuice.setUseAnnotationDatabases(false);
        Application application = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate; the same controller destroys it in stopHost.
        spiceService = Robolectric.buildService(JacksonSpringAndroidSpiceService.class).create();
        Intent intent = new Intent(application, JacksonSpringAndroidSpiceService.class);
        // bindService for this component now hands back this service's binder.
        shadowOf(application).setComponentNameAndServiceForBindService(intent.getComponent(),
                spiceService.get().onBind(intent));
        // As on a device: unbinding does not call onServiceDisconnected.
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        // Port 0 lets the system pick a free port, and url builds addresses on it.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopHost() throws Exception {
        if (activity != null) {
            // Runs the activity's remaining lifecycle before the server and the service are shut
            // down.
            activity.pause().stop().destroy();
        }
        server.shutdown();
        spiceService.destroy();
    }

    /** An app's activity, resumed, with the Theme.AppCompat theme that its action bar needs. */
    protected AppActivity startActivity() {
        activity = Robolectric.buildActivity(AppActivity.class);
        // Set before setup, which runs onCreate, so the theme is in place when the activity builds
        // its views.
        activity.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
        return activity.setup().get();
    }

    protected String url(String path) {
        return server.url(path).toString();
    }

    /** Runs the main looper, where RoboSpice delivers results, until done holds (10 s at most). */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before each pass, so one that is already true returns without
        // touching the looper; the timeout is checked only while it is false.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // idle runs queued main-looper tasks, where callbacks land; the sleep gives background
            // threads time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** The requests the server got, in order, as "METHOD path body", each with X-Token t1. */
    protected void assertSent(String contentType, String... expected) throws InterruptedException {
        for (String line : expected) {
            // takeRequest blocks until the next recorded request, so lines match in arrival order;
            // a null contentType asserts that the header is absent.
            RecordedRequest request = server.takeRequest();
            assertEquals(line, request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8());
            assertEquals("t1", request.getHeader("X-Token"));
            assertEquals(contentType, request.getHeader("Content-Type"));
        }
    }

    /** From now on the server answers each request with its own path. */
    protected void echoPaths() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // This dispatcher replaces the response queue, so enqueued responses are no longer
                // used.
                return new MockResponse().setBody(request.getPath());
            }
        });
    }

    protected static Outcome await(Outcome outcome) throws InterruptedException {
        await(() -> outcome.done);
        return outcome;
    }
}
