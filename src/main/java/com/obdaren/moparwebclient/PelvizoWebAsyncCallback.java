package com.obdaren.moparwebclient;

/**
 * This interface contains the callbacks for PelvizoWebClient async calls.
 */
public interface PelvizoWebAsyncCallback<D, E extends Exception> {

    /**
     * Called before any processing.
     * Could be used to update a loading animation for example...
     */
    public void start();

    /**
     * Called after success has been called (on succes) or after failure has been called (on
     * failure).
     * Could be used to update a loading animation for example...
     */
    public void complete();

    /**
     * Called after process for request was successful.
     *
     * @param response request processed successfully.
     */
    public void success(D response);

    /**
     * Called after process for request failed.
     *
     * @param exception request failed due to this exception.
     */
    public void failure(E exception);
}
