package net.garvavik.android.ui

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal class AppViewModelPickBestProbeWait(
    private val results: ConcurrentHashMap<Int, Int>,
    private val start: Long,
    private val probes: Job,
    private val nearIds: HashSet<Int>,
) {
    suspend fun run() {
        // Waits for a fast nearby server, or for any result once time is up or probing has finished.
        while (true) {
            // A nearby server answering within 550 ms ends the wait at once.
            if (results.any { (id, ms) -> ms <= AppViewModel.AUTO_EARLY_OK_MS && id in nearIds }) break
            // Past 3000 ms, or once probing finishes, any result suffices; with no results it
            // keeps polling every 120 ms.
            if (results.isNotEmpty() && ((System.currentTimeMillis() - start) >= AppViewModel.AUTO_GATHER_MS || probes.isCompleted)) break
            delay(120)
        }
    }
}
