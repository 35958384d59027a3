package net.garvavik.android.net

import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import libv2ray.Libv2ray
import net.garvavik.android.core.XrayConfig

/**
 * Real latency of a VLESS link: an xray config is built for the link and libv2ray's
 * measureOutboundDelay times a request to [PROBE_URL] through that outbound.
 * null if the measurement failed.
 */
object RealDelay {
    private const val PROBE_URL = "http://www.gstatic.com/generate_204"

    // Fixed pool of 12 daemon threads: bounds how many measurements run at once.
    private val probeDispatcher: ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(12) {
        // Daemon threads keep the pool from blocking process exit when probes are still idle.
        Thread(it, "realdelay-probe").apply { isDaemon = true }
    }.asCoroutineDispatcher()

    suspend fun measure(vlessLink: String): Int? {
        // Running on the capped pool keeps bursts of measure calls from opening more than 12
        // probes at once.
        return withContext(probeDispatcher) {
            try {
                // The call blocks its thread until the probe finishes.
                val ms = Libv2ray.measureOutboundDelay(
                    XrayConfig.build(vlessLink), PROBE_URL)
                // Cancellation is rethrown so the caller's coroutine cancellation still
                // propagates.
                if (ms >= 0) ms.toInt() else null  // negative = the probe failed
            } catch (e: CancellationException) { throw e }
            // any other failure, errors included, means no result
            catch (_: Throwable) { null }
        }
    }
}
