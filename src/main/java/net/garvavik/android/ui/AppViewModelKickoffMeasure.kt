/*
 * Measures latency per server group concurrently, launching one coroutine per group while the
 * shared semaphore caps how many run at once. Each group's single result is recorded in
 * model.pings for all its servers; once every job has joined, pinging is set to false.
 */
package net.garvavik.android.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import net.garvavik.android.data.ServerPublic
import net.garvavik.android.net.ApiClient
import net.garvavik.android.net.measureConfig
import net.garvavik.android.net.RealDelay

internal class AppViewModelKickoffMeasure(
    private val groups: List<List<ServerPublic>>,
    private val model: AppViewModel,
    private val sem: Semaphore,
) {
    suspend fun run(scope: CoroutineScope) {
        groups.map { g ->
            scope.launch {
                sem.withPermit {
                    // One random server stands in for its whole group.
                    val sp = g.random()
                    // Any failed fetch leaves ms null for the whole group.
                    val wg = runCatching { ApiClient.measureConfig(sp.id) }.getOrNull()
                    val ms = wg?.let { RealDelay.measure(it) }
                    model.pings = model.pings + g.associate { it.id to ms }
                }
            }
        }.joinAll()
        model.pinging = false
    }
}
