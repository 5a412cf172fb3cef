/*
 * Holds one service object for the binder's whole life, and getService hands back that same
 * reference each time.
 */
package com.dorretec.badliar;

import android.os.Binder;

/**
 * Returned from onBind, so that a client bound in the same process reaches the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
