package com.valtavel.telaouat;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service weakly, so a client
 * reads it through service.get().
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> service;

    public ServiceBinder(S service) {
        this.service = new WeakReference<S>(service);
    }
}
