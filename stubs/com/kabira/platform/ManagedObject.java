// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared memory: the live managed objects of this JVM.
 */
public final class ManagedObject {
    private static final List<Object> LIVE = new ArrayList<>();

    private ManagedObject() {
    }

    /**
     * Makes an object live; the stand-in base classes of managed types call this when constructed.
     *
     * @param object the new managed object.
     */
    public static synchronized void register(final Object object) {
        LIVE.add(object);
    }

    /**
     * @return a copy of the live instances of the class, so the caller may delete while iterating.
     */
    public static synchronized <T> List<T> extent(final Class<T> cls, final LockMode lockMode) {
        // The lock mode is ignored here, unlike on the real host, where extent locks the objects
        // it returns in that mode.
        final List<T> extent = new ArrayList<>();
        for (final Object object : LIVE) {
            if (cls.isInstance(object)) {
                extent.add(cls.cast(object));
            }
        }
        return extent;
    }

    public static synchronized void delete(final Object object) {
        LIVE.remove(object);
    }

    /**
     * @return true for null or a deleted object.
     */
    public static synchronized boolean isEmpty(final Object object) {
        return object == null || !LIVE.contains(object);
    }
}
