/*
 * Wraps one service reference given at construction, and getService returns that same instance to
 * every client that bound it.
 */
package com.obteria.wesam;

import android.os.Binder;

/** The binder a service returns from onBind; it hands the service to the client that bound it. */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
