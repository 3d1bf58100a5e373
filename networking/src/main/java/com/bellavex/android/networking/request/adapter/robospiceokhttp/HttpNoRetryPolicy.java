/*
 * RoboSpice retry policy that reports zero retries and no delay, so a failed request goes straight
 * to failure; retry() changes no state.
 */
package com.bellavex.android.networking.request.adapter.robospiceokhttp;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.retry.RetryPolicy;

public class HttpNoRetryPolicy implements RetryPolicy {
    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public void retry(SpiceException e) {

    }

    @Override
    public long getDelayBeforeRetry() {
        return 0;
    }
}
