package com.bellavex.android.networking.request;

/**
 * Callback for errors raised while performing a request.
 */
public interface RequestErrorHandler {

    /**
     * @param throwable the error of the failed request
     */
    void onRequestError(Throwable throwable);

}
