/*
 * Activity that owns one SpiceManager bound to the Jackson Spring service. It starts the manager
 * in onStart and asks it to stop in onStop, before the superclass teardown.
 */
package com.bellavex.android.networking.support;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

public class SpiceActivity extends NetworkingActivity implements HasSpiceManager {
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);

    @Override
    public SpiceManager getActiveSpiceManager() {
        return spiceManager;
    }

    protected void startSpiceManager() {
        // The isStarted guard keeps a repeated onStart from starting the manager twice.
        if (!spiceManager.isStarted()) {
            spiceManager.start(this);
        }
    }

    protected void stopSpiceManager() {
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
    }

    /**
     * The type argument is not checked here, so a wrong type fails with ClassCastException at the
     * caller's assignment.
     */
    protected <T> T findFragmentById(int id, Class<T> type) {
        return (T) getSupportFragmentManager().findFragmentById(id);
    }

    @Override
    protected void onStart() {
        super.onStart();
        startSpiceManager();
    }

    @Override
    protected void onStop() {
        stopSpiceManager();
        super.onStop();
    }
}
