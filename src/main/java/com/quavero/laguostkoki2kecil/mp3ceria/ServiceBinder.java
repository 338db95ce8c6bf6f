package com.quavero.laguostkoki2kecil.mp3ceria;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients in the same process. The reference is weak, so get() may
 * return null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * Weak, so a client that keeps the binder does not keep a stopped service in memory.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
