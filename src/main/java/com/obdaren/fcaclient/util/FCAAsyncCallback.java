package com.obdaren.fcaclient.util;

/**
 *
 * A base interface implemented by callers to handle the lifecycle of asynchronous requests into FCA Web Services.
 *
 * @param <D> type of data sent by API
 * @param <E> type of exception thrown ( usually FCAClientException )
 */
public interface FCAAsyncCallback<D, E extends Exception>
{
    /**
     * Called at start of request.
     */
    void start();

    /**
     * Called at successful completion of a request.
     *
     * @param data data from API call.
     */
    void success(D data);

    /**
     * Called at failure of a request.
     *
     * @param e exception generated
     */
    void failure(E e);

    /**
     * Called at completion of request.
     */
    void complete();
}
