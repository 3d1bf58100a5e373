/*
 * Registers a created JacksonSpringAndroidSpiceService's binder for its component, so bindService
 * from the activity connects to a real service. It builds ItemsActivity through setup so that
 * onStart issues the first request, then pumps the main looper where the callbacks are delivered.
 */
package com.bellavex.android.networking.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/**
 * The Android host for the example under Robolectric, run by example/run once the item server is
 * up: binds the spice service, starts ItemsActivity, runs the main looper until the five steps are
 * on its screen (30 s at most) and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        RoboGuice.setUseAnnotationDatabases(false);
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, JacksonSpringAndroidSpiceService.class);
        JacksonSpringAndroidSpiceService service = Robolectric.buildService(JacksonSpringAndroidSpiceService.class).create().get();
        // bindService calls naming this component now get this service's binder.
        shadowOf(application).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);

        ItemsActivity activity = Robolectric.buildActivity(ItemsActivity.class).setup().get();
        // The activity's content view is the single TextView set in onCreate, so it is child 0 of
        // android.R.id.content.
        TextView screen = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        long end = System.currentTimeMillis() + 30_000;
        // split drops trailing empty strings, so the text's final newline adds no line; an empty
        // screen still splits to one element, which is below five.
        while (screen.getText().toString().split("\n").length < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // Printed before the assertion, so a run that stopped early still shows how far it got.
        System.out.println("---- screen of " + activity.getTitle() + " ----\n" + screen.getText());
        assertEquals(5, screen.getText().toString().split("\n").length);
    }
}
