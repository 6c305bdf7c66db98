package com.obdaren.nextgenclient;

/**
 * The interface for a Retrofit-ish async callback to facilitate NextGen Client use of callbacks.
 *
 * @param <D> The data type to include with any successful response.
 * @param <E> The error type to include with any unsuccessful response.
 */
public interface NextGenAsyncCallback<D, E extends Exception>
{
	/**
	 * Called when the network operation starts.
	 */
	public void start();

	/**
	 * Called when the network operation successfully returns.
	 *
	 * @param successData The description of the successful network operation.
	 */
	public void success(D successData);

	/**
	 * Called when the network operation fails.
	 *
	 * @param errData The data describing the failure.
	 */
	public void failure(E errData);

	/**
	 * Called when the network operation has fully completed. Called regardless of success/failure.
	 * Usually followed by a successful callback, or a failure callback, or both. Not always called
	 * with another callback type (e.g. if the network operation was cancelled).
	 */
	public void complete();
}
