package com.telberia.tamiaulia;

import android.os.Binder;

/**
 * What a bound service returns from onBind: a client in the same process gets the service back.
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
