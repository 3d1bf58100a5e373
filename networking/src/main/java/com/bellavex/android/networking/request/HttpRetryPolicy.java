/*
 * RoboSpice retry policy that allows a fixed number of immediate retries: the count given to the
 * constructor drops by one on each retry(), and no delay is added between attempts.
 */
package com.bellavex.android.networking.request;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.retry.RetryPolicy;

public class HttpRetryPolicy implements RetryPolicy {

    private int retry = 2;

    public HttpRetryPolicy(int retry) {
        this.retry = retry;
    }

    @Override
    public int getRetryCount() {
        return retry;
    }

    @Override
    public void retry(SpiceException e) {
        // Each retry uses up one attempt, so a start value of 2 is read as 2, then 1, then 0.
        retry--;
    }

    @Override
    public long getDelayBeforeRetry() {
        return 0;
    }
}
