/*
 * Passes a service to its clients through a weak reference; once the service is collected,
 * serviceReference.get() returns null, so clients must check for it.
 */
package com.mivorio.dev798759.app1041014;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The Binder that the app's services hand to their clients: it holds its service weakly so that a
 * client's connection does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
