package com.zentetix.alge017;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a service of this app returns from onBind: it hands the service itself to the
 * component that binds it, without keeping the service alive.
 */
public class LocalBinder<S> extends Binder
{
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service)
    {
        // Weak, so a binder still held elsewhere does not keep the service from being collected;
        // get() may give null.
        serviceReference = new WeakReference<S>(service);
    }
}
