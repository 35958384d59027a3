package net.garvavik.android.core

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore

import libv2ray.Libv2ray

import org.json.JSONObject

/** Pure, Android-free core of the anti-DPI bypass engine. */
object BypassEngine {

    data class Strategy(val fragment: String, val port: Int?, val sni: String?, val ip: String? = null) {
        /**
         * Null port is written as 0 and null SNI/IP as empty, so Strategy("noise", null, "a.com")
         * gives "noise|0|a.com|". fromKey maps 0 and empty back to null, so a real port 0 does not
         * survive the round trip.
         */
        val key: String get() = "$fragment|${port ?: 0}|${sni ?: ""}|${ip ?: ""}"
    }

    data class Profile(
        val enabled: Boolean,
        val sni: List<String>,
        val ports: List<Int>,
        val fragments: List<String>,
        val connectIps: List<String>,
    )

    // Fragment presets tried in this order when building the matrix.
    private val SEVERE_PRESETS = listOf(
        "frag-noise",
        "tlshello:100-200:10-20",
        "tlshello:40-80:5-10",
        "tlshello:10-40:2-5",
        "noise",
    )
    private const val PROBE_URL = "http://www.gstatic.com/generate_204"

    fun parseProfile(json: String?): Profile? {
        if (json.isNullOrBlank()) return null
        return runCatching {
            val o = JSONObject(json)
            // This return exits parseProfile, not just the runCatching block. Only an explicit
            // false disables the profile, so any returned Profile is enabled.
            if (o.has("enabled") && !o.optBoolean("enabled", true)) return null
            Profile(
                enabled = true,
                sni = parseStrList(o, "sni"),
                ports = o.optJSONArray("ports")?.let { arr ->
                    (0 until arr.length()).mapNotNull { arr.opt(it)?.toString()?.toIntOrNull() }
                } ?: emptyList(),
                fragments = parseStrList(o, "fragment"),
                connectIps = parseStrList(o, "connect_ip"),
            )
        }.getOrNull()
    }

    private fun parseStrList(o: JSONObject, key: String): List<String> {
        val arr = o.optJSONArray(key) ?: return emptyList()
        // Non-string elements become their string form, and blank or missing entries are dropped.
        return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    }

    /**
     * Profile → deduped strategy matrix. spoofSweep=false returns EMPTY (spoof
     * off: matrix only built when opted in). When profile.connectIps present: one
     * spoof strategy per anchor. Else: cross product SEVERE_PRESETS × (SNI ∪
     * [null]) × (ports ∪ [null]), deduped, capped to `max`.
     */
    fun buildMatrix(profile: Profile?, exclude: String? = null, max: Int = 28, spoofSweep: Boolean = false): List<Strategy> {
        if (!spoofSweep) return emptyList()
        // When anchor IPs are present, presets, SNI and ports are ignored entirely. Each IP
        // becomes one "off" strategy.
        profile?.connectIps.orEmpty().takeIf { it.isNotEmpty() }?.let { ips ->
            return ips.map { Strategy("off", null, null, it) }
                .distinctBy { it.key }
                .let { ssList -> if (exclude != null) ssList.filter { it.key != exclude } else ssList }
                .take(max)
        }
        // With no ports, a single null entry keeps the cross product from becoming empty.
        val ports = profile?.ports.orEmpty().ifEmpty { listOf<Int?>(null) }
        // Null comes first, so each preset is tried with the default SNI before any listed one.
        val sniChoices = listOf<String?>(null) + profile?.sni.orEmpty()
        val out = LinkedHashSet<Strategy>()
        // The size is 5 × (1 + SNI count) × port count. With 2 SNIs and 2 ports that is 30
        // entries, which max=28 cuts to 28.
        for (f in SEVERE_PRESETS) for (s in sniChoices) for (p in ports) out.add(Strategy(f, p, s))
        // Keys are never null, so a null exclude keeps every entry.
        val list = out.toList().filter { it.key != exclude }
        return list.take(max)
    }

    /** Pick one initial spoof strategy: the first connect IP, else a plain frag-noise strategy. */
    fun spoofInitial(profile: Profile?): Strategy? {
        profile?.connectIps?.firstOrNull()?.let { return Strategy("off", null, null, it) }
        // This never returns null, even with no profile.
        return Strategy("frag-noise", null, null, null)
    }

    /** Route a probe URL through `base` layered with `s`; delay (ms) or null. */
    suspend fun measure(base: String, s: Strategy): Int? = withContext(Dispatchers.IO) {
        runCatching {
            val cfg = XrayConfig.applyStrategy(XrayConfig.build(base), s.fragment, s.port, s.sni, s.ip)
            val ping = Libv2ray.measureOutboundDelay(cfg, PROBE_URL)
            if (ping >= 0) ping.toInt() else null
        }.getOrElse { if (it is CancellationException) throw it; null }
    }

    /** Best-first walk: first strategy that measures is the pick (null if none). */
    suspend fun pickWorking(base: String, matrix: List<Strategy>): Strategy? {
        // Probes run one at a time, so matrix order is the priority order.
        for (s in matrix) { if (measure(base, s) != null) return s }
        return null
    }

    /**
     * Bounded-concurrency benchmark (parallelism 4) over the matrix;
     * returns the strategy with lowest delay in [1 ms, 100000) or null.
     */
    suspend fun pickBest(base: String, matrix: List<Strategy>): Strategy? {
        if (matrix.isEmpty()) return null
        val sem = Semaphore(4)
        val results = coroutineScope {
            matrix.map { s ->
                async(Dispatchers.IO) {
                    // Every coroutine is started at once, but the semaphore lets at most four
                    // probe concurrently.
                    sem.acquire()
                    try {
                        val ping = measure(base, s)
                        // A delay of 0 is treated as bogus and discarded, just like a failure.
                        if (ping != null && ping in 1 until 100000) s to ping else null
                    } finally {
                        sem.release()
                    }
                }
            }.awaitAll()
        }
        // On equal delays, minByOrNull keeps the earlier matrix entry.
        return results.filterNotNull().minByOrNull { it.second }?.first
    }

    /** Parse Strategy.key back to a Strategy. */
    fun fromKey(key: String?): Strategy? {
        if (key.isNullOrBlank()) return null
        val parts = key.split("|")
        // Three fields are enough, so keys that lack an IP part still parse.
        if (parts.size < 3) return null
        val f = parts[0].ifBlank { "off" }
        val p = parts[1].toIntOrNull()?.takeIf { it > 0 }
        val s = parts[2].ifBlank { null }
        val ip = parts.getOrNull(3)?.ifBlank { null }
        return Strategy(f, p, s, ip)
    }
}
