package com.pelvizo.companion.util;

/**
 * Outcome of an asynchronous app call: start() first, then success() or failure(), then
 * complete() after either.
 */
public interface PelvizoAsyncCallback<T, E> {
    void start();
    void success(T result);
    void failure(E error);
    void complete();
}
