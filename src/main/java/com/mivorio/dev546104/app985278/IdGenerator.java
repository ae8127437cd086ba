package com.mivorio.dev546104.app985278;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ, so that no two of the app's PendingIntents match. */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
