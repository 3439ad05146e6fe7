package com.garvevik.cougar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder for services bound in this process; it hands the service itself to the client.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
