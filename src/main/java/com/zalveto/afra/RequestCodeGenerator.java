/*
 * The counter is static and starts at 1000 in every process; getAndIncrement gives distinct values
 * even when called from several threads.
 */
package com.zalveto.afra;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents made for different tracks don't replace each
 * other.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        return nextCode.getAndIncrement();
    }
}
