package com.lordalio.suarahantuseramoffline;

import android.os.Binder;

/**
 * Returned by a service's onBind so a client in the same process gets the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
