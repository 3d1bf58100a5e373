/*
 * Abstract RoboGuice action-bar activity with no members, extended by SpiceActivity.
 */
package com.bellavex.android.networking.support;

import roboguice.activity.RoboActionBarActivity;

public abstract class NetworkingActivity extends RoboActionBarActivity {

}
