/*
 * Measures the real delay of each sampled server concurrently and records each successful
 * measurement in results, keyed by server id. Every server gets its own coroutine, but the
 * semaphore caps how many fetch a config and measure at the same time. Any fetch or measure
 * failure is caught and simply leaves that server out.
 */
package net.garvavik.android.core

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import net.garvavik.android.data.ServerPublic
import net.garvavik.android.net.ApiClient
import net.garvavik.android.net.RealDelay
import net.garvavik.android.net.measureConfig

internal suspend fun bestByDelayScope(
    sample: List<ServerPublic>,
    sem: Semaphore,
    results: ConcurrentHashMap<Int, Int>,
) {
    // coroutineScope returns only after every launched measurement finishes, so results is
    // complete when this function returns.
    coroutineScope {
        for (sp in sample) {
            launch {
                sem.acquire()
                try {
                    // A server whose config can't be fetched is skipped
                    val s = runCatching { ApiClient.measureConfig(sp.id) }.getOrNull()
                    if (s != null) {
                        val dms = runCatching { RealDelay.measure(s) }.getOrNull()
                        // Only delays strictly between 0 and 100000 are kept, so a value of 0 or
                        // 100000 is dropped.
                        if (dms != null && dms > 0 && dms < 100_000) {
                            results[sp.id] = dms
                        }
                    }
                } finally {
                    sem.release()
                }
            }
        }
    }
}
