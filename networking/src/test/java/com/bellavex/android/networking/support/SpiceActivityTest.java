/*
 * Checks that an activity's spice manager runs only between start and stop and keeps the same
 * instance across a restart. It also checks that findFragmentById returns a fragment added to a
 * given container, typed as the class it is asked for.
 */
package com.bellavex.android.networking.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.bellavex.android.networking.SpiceHostTest;
import com.octo.android.robospice.SpiceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SpiceActivityTest extends SpiceHostTest {

    @Test
    public void spiceManagerRunsFromStartToStop() {
        ActivityController<AppActivity> activity = Robolectric.buildActivity(AppActivity.class);
        // The theme is set on the built but not yet created activity, so it is already in place
        // when create() runs onCreate below.
        activity.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
        // The manager is taken before create(), so the assertSame below shows that this same
        // instance survives create, stop and restart.
        SpiceManager spiceManager = activity.get().getActiveSpiceManager();

        assertFalse(activity.create().get().getActiveSpiceManager().isStarted());
        assertTrue(activity.start().get().getActiveSpiceManager().isStarted());
        assertFalse(activity.stop().get().getActiveSpiceManager().isStarted());
        // restart() goes through onStart again, so the manager must be running once more.
        assertTrue(activity.restart().get().getActiveSpiceManager().isStarted());
        assertSame(spiceManager, activity.get().getActiveSpiceManager());
        // The activity is started at this point, so it is stopped before it is destroyed, keeping
        // the lifecycle order.
        activity.stop().destroy();
    }

    @Test
    public void findFragmentByIdReturnsTheAddedFragment() {
        SpiceActivity activity = startActivity();
        Fragment fragment = new Fragment();
        // commitNow() applies the transaction at once, so the fragment is already in the container
        // when it is looked up below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        assertSame(fragment, activity.findFragmentById(android.R.id.content, Fragment.class));
    }
}
