/*
 * An atomic counter: advance issues a new token and isCurrent checks whether a token is still the
 * newest.
 */
package com.fenvotor.game.sdklibrary.tools;

import java.util.concurrent.atomic.AtomicLong;

final class AsyncGeneration {
    private final AtomicLong generation = new AtomicLong();

    public AsyncGeneration()
    {
    }

    public long advance()
    {
        // The first call returns 1, since the counter starts at 0.
        return generation.incrementAndGet();
    }

    public long current()
    {
        return generation.get();
    }

    public boolean isCurrent(long expected)
    {
        return expected == generation.get();
    }
}
