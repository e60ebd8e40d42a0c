package com.ixlelix.laguslankoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak, so the binder doesn't keep the service
 * alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
