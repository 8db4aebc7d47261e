package com.welvilin.elvis.ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; the weak reference does not keep a destroyed service. */
public class ServiceBinder<T> extends Binder {
	/**
	 * get() gives null once the service has been collected, so callers must check it.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(final T service) {
		serviceReference = new WeakReference<>(service);
	}
}
