package com.fenlerel.premium.observer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Runs its task whenever the purchase state changes (the billing layer calls notifyChanged). It
 * is held weakly, so an observer lives as long as its owner keeps it; the task may run off the
 * main thread.
 */
public class PremiumStateObserver {
    /**
     * A synchronized weak map used as a set: an observer drops out once nothing else holds it, and
     * there is no unregister call.
     */
    private static final Map<PremiumStateObserver, Boolean> observers =
            Collections.synchronizedMap(new WeakHashMap<PremiumStateObserver, Boolean>());

    private final Runnable task;

    public PremiumStateObserver(Runnable task) {
        this.task = task;
        observers.put(this, Boolean.TRUE);
    }

    /** Tells every live observer that the purchase state changed. */
    public static void notifyChanged() {
        List<PremiumStateObserver> live;
        synchronized (observers) {
            // Copy under the map's lock, because iterating a synchronized map needs it. The tasks
            // then run outside the lock, so a task that creates an observer cannot change the set
            // being walked.
            live = new ArrayList<>(observers.keySet());
        }
        for (PremiumStateObserver observer : live)
            observer.task.run();
    }
}
