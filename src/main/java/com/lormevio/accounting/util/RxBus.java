/*
 * Event bus over one PublishProcessor. post pushes an object to whoever is subscribed at that
 * moment, with no replay for later subscribers. Subscribers take every event or only instances of
 * one class, either on the posting thread or moved to the Android main thread. The remaining
 * methods are aliases of these streams.
 */
package com.lormevio.accounting.util;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.processors.PublishProcessor;

public class RxBus {

    /**
     * Raw type, so any object can be posted; the unchecked cast in toObservable() depends on this.
     */
    private final PublishProcessor bus;

    public RxBus() {
        bus = PublishProcessor.create();
    }

    public void post(Object o) {
        // Delivered on the calling thread to the current subscribers; an event posted while no one
        // subscribes is dropped.
        bus.onNext(o);
    }

    public Flowable<Object> observe() {
        return bus.observeOn(AndroidSchedulers.mainThread());
    }

    public <T> Flowable<T> toObservable(Class<T> eventType) {
        return bus.ofType(eventType);
    }

    public <T> Flowable<T> observeOnMain(Class<T> eventType) {
        return bus.ofType(eventType).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Every event, delivered on the posting thread.
     */
    @SuppressWarnings("unchecked")
    public Flowable<Object> toObservable() {
        return (Flowable<Object>) bus;
    }

    public Flowable<Object> toFlowable() {
        return toObservable();
    }

    public Flowable<Object> events() {
        return toObservable();
    }

    public Flowable<Object> getEvents() {
        return toObservable();
    }

    public Flowable<Object> getEventBus() {
        return toObservable();
    }

    public <T> Flowable<T> ofType(Class<T> eventType) {
        return toObservable(eventType);
    }

    public <T> Flowable<T> eventsOf(Class<T> eventType) {
        return toObservable(eventType);
    }

    /**
     * Events of eventType, delivered on the Android main thread.
     */
    public <T> Flowable<T> observe(Class<T> eventType) {
        return observeOnMain(eventType);
    }

    public boolean hasSubscribers() {
        return bus.hasSubscribers();
    }
}
