/*
 * A generic Binder that keeps one service reference from construction and returns it unchanged
 * from getService.
 */
package app.teldarel.a1324445;

import android.os.Binder;

/**
 * Hands the bound service itself to a client in the same process.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
