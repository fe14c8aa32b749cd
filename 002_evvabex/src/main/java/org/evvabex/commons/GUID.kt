package org.evvabex.commons

import java.util.concurrent.atomic.AtomicLong

import org.hashids.Hashids

object GUID {
    // Starts from the clock, in thousandths of a millisecond, so a new process does not repeat
    // the numbers of an earlier one.
    private val sequence = AtomicLong(System.currentTimeMillis() * 1000)

    /**
     * A short id, a new one on each call: the next number of the sequence, encoded with salt.
     */
    fun hashId(salt: String = ""): String = Hashids(salt).encode(sequence.incrementAndGet())
}
