/*
 * Hands out increasing ints from one process-wide atomic counter, for use as PendingIntent request
 * codes.
 */
package com.mivorio.dev798759.app1041014;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes, so that no two PendingIntents made in this process replace each other.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        // The counter is atomic, so concurrent callers get distinct values; the first call returns
        // 1, then 2, 3 and so on.
        return NEXT.getAndIncrement();
    }
}
