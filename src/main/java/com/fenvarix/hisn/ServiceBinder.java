package com.fenvarix.hisn;

import android.os.Binder;

/**
 * The Binder that a service hands to the components that bind to it: they call the service
 * directly.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * It is final, so the binder always hands out the service it was built with.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
