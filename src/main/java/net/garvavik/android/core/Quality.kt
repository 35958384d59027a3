package net.garvavik.android.core

import kotlin.math.abs

/**
 * Summarizes a window of ping samples into {ping,jitter,loss,grade}.
 * jitter = mean of successive-sample deltas (needs ≥2 samples, else null);
 * loss = failed/window (null samples).
 */
object Quality {

    /** Summarize the window. Empty window ⇒ blank stats. */
    fun summarize(samples: List<Int?>): ConnQuality {
        if (samples.isEmpty()) return ConnQuality()
        val ok = samples.filterNotNull()
        // Integer percent that rounds down, e.g. 1 failure in 3 samples gives 33.
        val loss = (samples.size - ok.size) * 100 / samples.size
        val ping = samples.lastOrNull { it != null }  // latest successful sample
        // Only successful samples count, e.g. 100,null,120,110 gives deltas 20 and 10, so jitter
        // is 15.
        val jitter = if (ok.size < 2) null
        else ok.zipWithNext { a, b -> abs(b - a) }.sum() / (ok.size - 1)
        return ConnQuality(ping, jitter, loss, gradeFor(ping, loss))
    }

    /** Grade from ping and loss. Loss-weighted so heavy loss never reads excellent. */
    private fun gradeFor(ping: Int?, lossPct: Int): String = when {
        // Checked first, so 60% loss is "none" even with a low ping.
        ping == null || lossPct >= 60 -> "none"
        lossPct >= 30 || ping > 1000 -> "poor"
        // A ping from 500 to 1000 with under 30% loss is "fair".
        ping < 500 -> "excellent"
        else -> "fair"
    }
}
