package com.ixlelix.laguslankoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new id on each call, for request codes.
 */
final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int nextId() {
        return nextId.getAndIncrement();
    }
}
