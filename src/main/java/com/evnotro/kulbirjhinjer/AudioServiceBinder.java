/*
 * A Binder for a service in the same process that hands the client the service object itself;
 * clients must check the weak reference for null before each use.
 */
package com.evnotro.kulbirjhinjer;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is empty once the service is gone.
 */
public class AudioServiceBinder<S extends Service> extends Binder {
	public final WeakReference<S> serviceReference;

	public AudioServiceBinder(S service) {
		serviceReference = new WeakReference<>(service);
	}
}
