package net.garvavik.android.core

import kotlinx.coroutines.delay

/**
 * Throttles byte transfers: take suspends until n tokens, refilled continuously at the byte rate,
 * are available.
 */
class TokenBucket(rateBytesPerSec: Long) {
    private val lock = Any()
    private var rate = rateBytesPerSec.coerceAtLeast(1L)
    // Burst size: one second of traffic, but never less than 256 KiB
    private var capacity = maxOf(rate, 256L * 1024)
    private var tokens = capacity.toDouble()
    private var lastNs = System.nanoTime()

    private fun refillLocked() {
        val now = System.nanoTime()
        // Credit elapsed seconds times rate, capped at capacity; for example, 0.5 s at 100000 B/s
        // adds 50000 tokens.
        tokens = minOf(capacity.toDouble(), tokens + (now - lastNs) / 1e9 * rate)
        lastNs = now
    }

    fun setRate(rateBytesPerSec: Long) = synchronized(lock) {
        // Credit elapsed time at the old rate before switching.
        refillLocked()
        rate = rateBytesPerSec.coerceAtLeast(1L)
        capacity = maxOf(rate, 256L * 1024)
        tokens = minOf(tokens, capacity.toDouble())
    }

    suspend fun take(n: Int) {
        while (true) {
            val wait = synchronized(lock) {
                refillLocked()
                if (tokens >= n) {
                    tokens -= n
                    // The non-local return leaves take directly, because synchronized is inline.
                    return
                }
                ((n - tokens) / rate * 1000).coerceAtLeast(5.0).toLong()
            }
            // Sleeps outside the lock for the estimated shortfall time, at least 5 ms, then
            // retries.
            delay(wait)
        }
    }
}
