/*
 * Clients reach the service through reference.get(), which returns null once the service has been
 * collected, so every caller must check for null.
 */
package com.zalveto.afra;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients. It holds the service weakly, so a client that keeps the binder
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        this.reference = new WeakReference<T>(service);
    }
}
