/*
 * Measures real delays for a sample of servers concurrently while a pick-best countdown runs
 * alongside. The caller's semaphore caps how many probes run at once, and each accepted
 * measurement lands in results as server id to milliseconds. The probe wait gets the results map,
 * the start time, the probe job and the ids of near servers. Once that wait returns or times out,
 * the probe job and the countdown are both cancelled.
 */
package net.garvavik.android.ui

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import net.garvavik.android.data.ServerPublic
import net.garvavik.android.net.ApiClient
import net.garvavik.android.net.measureConfig
import net.garvavik.android.net.RealDelay

internal suspend fun CoroutineScope.runPickBestVerified(
    sample: ArrayList<ServerPublic>,
    model: AppViewModel,
    sem: Semaphore,
    results: ConcurrentHashMap<Int, Int>,
) {
    val cd = launch { AppViewModelPickBestCountdown(model).run() }
    val job = launch {
        // Probe every sample in parallel, bounded by the semaphore; only
        // delays in the plausible range are recorded.
        withTimeoutOrNull(AppViewModel.AUTO_VERIFY_MS) {
            sample.map { sp ->
                launch {
                    sem.withPermit {
                        // A failed config fetch or measurement becomes null and skips only that
                        // server; delays outside 1 to 99_999 ms are dropped, so 0 or 100000 ms
                        // leave no entry.
                        runCatching { ApiClient.measureConfig(sp.id) }.getOrNull()
                            ?.let { sCfg ->
                                runCatching { RealDelay.measure(sCfg) }.getOrNull()
                                    ?.takeIf { it in 1 until 100_000 }
                                    ?.let { ms -> results[sp.id] = ms }
                                Unit
                            }
                        Unit
                    }
                }
            }.joinAll()
        }
        Unit
    }
    val probeStart = System.currentTimeMillis()
    // Servers with regionRank at most 1 count as near and are handed to the probe wait separately.
    val nearIds = sample.filter { model.regionRank(it) <= 1 }.map { it.id }.toHashSet()
    // This second timeout has the same length as the probe job's, so a probe wait that never
    // returns still ends.
    withTimeoutOrNull(AppViewModel.AUTO_VERIFY_MS) {
        AppViewModelPickBestProbeWait(results, probeStart, job, nearIds).run()
    }
    // Stops probes still in flight once the wait ends; values already written to results stay
    // there.
    job.cancel()
    cd.cancel()
}
