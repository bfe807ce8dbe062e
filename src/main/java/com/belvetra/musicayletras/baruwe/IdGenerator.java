package com.belvetra.musicayletras.baruwe;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on every call.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
