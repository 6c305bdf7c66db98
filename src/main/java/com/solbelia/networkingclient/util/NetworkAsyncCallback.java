package com.solbelia.networkingclient.util;

/**
 * Callback of an asynchronous network request: start, then success or failure, then complete.
 *
 * @param <D> the data delivered on success
 * @param <E> the error delivered on failure
 */
public interface NetworkAsyncCallback<D, E extends Exception> {

    void start();

    void success(D data);

    void failure(E error);

    void complete();
}
