/*
 * The reference is weak, so the service can be collected while a client still holds the binder;
 * get() then returns null.
 */
package com.mivorio.dev781143.app1024885;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services; a bound client reaches the service through serviceReference.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(final T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
