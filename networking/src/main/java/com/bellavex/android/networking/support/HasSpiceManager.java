/*
 * Contract for components that expose the SpiceManager they use to run requests.
 */
package com.bellavex.android.networking.support;

import com.octo.android.robospice.SpiceManager;

public interface HasSpiceManager {
    SpiceManager getActiveSpiceManager();
}
