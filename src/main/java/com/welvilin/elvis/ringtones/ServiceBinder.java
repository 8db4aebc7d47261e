package com.welvilin.elvis.ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

// SKELETON: issue 4 writes the real class.
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
