/*
 * Checks that an intent service's spice manager runs from create to destroy. It also checks that a
 * request made through the service returns the body the mock server sends.
 */
package com.bellavex.android.networking.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bellavex.android.networking.SpiceHostTest;
import com.bellavex.android.networking.request.Endpoint;
import com.bellavex.android.networking.request.adapter.robospice.RobospiceSpringRequest;
import com.google.gson.Gson;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class SpiceIntentServiceTest extends SpiceHostTest {

    /** An app's intent service, with nothing of its own. */
    public static class AppService extends SpiceIntentService {
        public AppService() {
            super("app");
        }
    }

    @Test
    public void spiceManagerRunsFromCreateToDestroyAndServesRequests() throws Exception {
        // Only create() runs here, yet the manager is already started, unlike the activity's
        // manager, which starts in onStart.
        ServiceController<AppService> service = Robolectric.buildService(AppService.class).create();
        assertTrue(service.get().getActiveSpiceManager().isStarted());
        // The response is queued before the request is made, so the request to /items is answered
        // with this body.
        server.enqueue(new MockResponse().setBody("[]"));
        Outcome outcome = new Outcome();

        new RobospiceSpringRequest(service.get(), new Gson()).doGetRequest(new Endpoint.Builder(url("/items")).build(), outcome);

        // The "[]" queued above comes back unchanged as the outcome's result.
        assertEquals("[]", await(outcome).result);
        // Destroying the service stops the manager it started in create.
        assertFalse(service.destroy().get().getActiveSpiceManager().isStarted());
    }
}
