/*
 * Callback for an asynchronous operation that yields data of type D or an exception of type E.
 */
package com.obdaren.tweddleclient;

public interface TweddleAsyncCallback<D,E extends Exception>{
    void start();
    void success(D data);
    void failure(E e);
    void complete();
}
