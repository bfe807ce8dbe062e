package com.belvetra.musicayletras.baruwe;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The local binder of a service: clients take the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
