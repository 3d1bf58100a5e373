/*
 * IntentService that owns a SpiceManager, starting it in onCreate and asking it to stop in
 * onDestroy after the superclass teardown. Its onHandleIntent does nothing.
 */
package com.bellavex.android.networking.support;

import android.content.Intent;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import roboguice.service.RoboIntentService;

public class SpiceIntentService
        extends RoboIntentService
        implements HasSpiceManager {
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);

    /**
     * The name goes to IntentService, which uses it to name its worker thread.
     */
    public SpiceIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startSpiceManager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSpiceManager();
    }

    protected void startSpiceManager() {
        // Unlike SpiceActivity, this start has no isStarted guard and relies on onCreate running
        // once per instance.
        spiceManager.start(this);
    }

    protected void stopSpiceManager() {
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
    }

    @Override
    public SpiceManager getActiveSpiceManager() {
        return spiceManager;
    }
}
