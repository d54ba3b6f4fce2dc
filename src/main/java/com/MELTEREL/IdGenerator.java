package com.MELTEREL;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so PendingIntents that carry different extras are never merged.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /**
     * @return A code no earlier call returned in this process.
     */
    static int next() {
        // The first code is 1. Past Integer.MAX_VALUE the counter wraps to negative values.
        return lastId.incrementAndGet();
    }
}
