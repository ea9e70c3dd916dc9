package com.lormevio.accounting.util;

import a.a.Flowable;
import a.a.a.b.AndroidSchedulers;
import a.a.l.d_2;

/**
 * An event bus. post() hands any object to every current observer.
 */
public class RxBus {

    private final d_2 bus;

    public RxBus() {
        bus = d_2.b();
    }

    public void post(Object o) {
        bus.a(o);
    }

    public Flowable<Object> observe() {
        return bus.a(AndroidSchedulers.mainThread());
    }

    /**
     * Only events of eventType reach this stream.
     */
    public <T> Flowable<T> toObservable(Class<T> eventType) {
        return bus.b(eventType);
    }

    /**
     * Same filtering as toObservable, with events delivered on the Android main thread.
     */
    public <T> Flowable<T> observeOnMain(Class<T> eventType) {
        return bus.b(eventType).a(AndroidSchedulers.mainThread());
    }

    public boolean hasSubscribers() {
        return bus.W();
    }
}
