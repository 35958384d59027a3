/*
 * While the scope stays active, every 6 seconds it measures exit latency when CONNECTED, keeps the
 * latest five readings and publishes their summary as a QualityState update.
 */
package net.garvavik.android.core

import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import net.garvavik.android.net.ExitIp

/** ---------------- Network quality, sampled every 6s ---------------- */

private const val QUALITY_WINDOW = 5

internal suspend fun CoroutineScope.startQualityLoop() {
    val probes = ArrayDeque<Int?>()
    while (isActive) {
        // Readings are not cleared while disconnected, so old readings carry into the next
        // session.
        if (VpnController.state.value.status != ConnStatus.CONNECTED) {
            delay(6000L)
            continue
        }
        probes.addLast(ExitIp.latency())
        while (probes.size > QUALITY_WINDOW) probes.removeFirst()
        val q = Quality.summarize(probes.toList())
        VpnController.update(QualityState(q))
        delay(6000L)
    }
}
