package net.garvavik.android.ui

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Duration
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garvavik.android.Prefs
import net.garvavik.android.core.Phase
import net.garvavik.android.core.VpnController
import net.garvavik.android.core.VpnState
import net.garvavik.android.data.ConnectInfo
import net.garvavik.android.data.ServerPublic
import net.garvavik.android.data.isoCode
import net.garvavik.android.net.ApiClient
import net.garvavik.android.net.ApiException

class AppViewModel : ViewModel() {

    // 0 = Europe, 1 = near region, 2 = anywhere else or unknown.
    private fun regionRank(s: ServerPublic): Int {
        val iso = isoCode(s.flag, s.country)
        return when {
            iso == null -> 2
            iso in EUROPE_ISO -> 0
            iso in NEAR_ISO -> 1
            else -> 2
        }
    }

    fun pickBest(): ServerPublic? {
        val pinged = servers.filter { pings[it.id] != null }
        if (pinged.isNotEmpty()) {
            // Prefer non-VIP servers; shuffling makes ties between equal scores random.
            val free = pinged.filter { it.tier != "vip" }
            // Any pinged server beats an unpinged one, because unpinged servers are not in this
            // pool at all.
            return free.ifEmpty { pinged }.shuffled().minByOrNull { pickBestScore(this, it) }
        }
        val free = servers.filter { it.tier != "vip" }
        // Reached only when no server has a ping, so every score here reduces to 999999 plus twice
        // the load. The result is null when servers is empty.
        return free.ifEmpty { servers }.shuffled().minByOrNull { pickBestScore(this, it) }
    }

    private fun setFavorites(v: Set<String>) { favoritesState.value = v }
    private val favoritesState = mutableStateOf(Prefs.favorites())
    val favorites: Set<String> get() = favoritesState.value

    // ISP ids the user marked as their own, persisted in Prefs.
    private fun setMyIsps(v: Set<String>) { myIspsState.value = v }
    private val myIspsState = mutableStateOf(Prefs.myIsps())
    val myIsps: Set<String> get() = myIspsState.value

    fun toggleIsp(id: String) {
        // The set is replaced, not mutated, so the Compose state sees a new value and recomposes.
        setMyIsps(if (id in myIsps) myIsps - id else myIsps + id)
        Prefs.setMyIsps(myIsps)
    }

    fun toggleFavorite(id: Int) {
        val key = id.toString()
        setFavorites(if (key in favorites) favorites - key else favorites + key)
        Prefs.setFavorites(favorites)
    }
    private var connectJob: Job? = null

    fun beginConnect(onTarget: (ServerPublic?) -> Unit) {
        // A second tap while a scan runs is ignored rather than starting a parallel resolve.
        if (connectJob?.isActive == true) return   // already scanning
        connectJob = viewModelScope.launch {
        setResolving(true)
        try {
            // This repeats the logic of resolveTarget, so the two must be kept in step when either
            // changes.
            val target = withContext(Dispatchers.Default) {
                if (isLocationAuto) {
                    val loc = locationAuto ?: return@withContext null
                    val best = servers
                        .filter { it.tier != "vip" && (locationOf(it) == loc || cityOf(it) == loc) }
                    if (best.isEmpty()) return@withContext null
                    pickBestVerified(best)
                } else if (isAutoSelected) {
                    // No location or server chosen: verified pick among non-VIP
                    // servers, falling back to the ping-based pick.
                    val eligible = servers.filter { it.tier != "vip" }
                    pickBestVerified(eligible) ?: pickBest()
                } else {
                    servers.firstOrNull { it.id == selected }
                }
            }
            // onTarget is never called when no target is found; the user only sees resolving turn
            // off.
            if (target != null) onTarget(target)
        } finally {
            setResolving(false)
            setAutoCountdown(0)
        }
        }
    }

    // Picks the server to connect to: the best verified one in the chosen
    // location, the selected server, or in auto mode the best verified
    // non-VIP server with a ping-based fallback.
    suspend fun resolveTarget(): ServerPublic? {
        if (isLocationAuto) {
            val loc = locationAuto ?: return null
            // Only servers in the chosen location count; returns null rather
            // than picking a server outside the location.
            val best = servers.filter {
                it.tier != "vip" && (locationOf(it) == loc || cityOf(it) == loc)
            }
            if (best.isEmpty()) return null
            return pickBestVerified(best)
        }
        if (!isAutoSelected) return servers.firstOrNull { it.id == selected }

        val eligible = servers.filter { it.tier != "vip" }
        return pickBestVerified(eligible) ?: pickBest()
    }

    private suspend fun autoCountdownWait() {
        val started = System.currentTimeMillis()
        try {
            while (true) {
                val elapsed = (System.currentTimeMillis() - started) / 1000
                // Counts down from 15 s using wall time rather than summing delays, so slow
                // wakeups do not stretch the wait. The 200 ms poll keeps the shown second
                // accurate.
                val remaining = (15L - elapsed).toInt()
                setAutoCountdown(if (remaining < 0) 0 else remaining)
                if (remaining <= 0) break
                delay(200)
            }
        } finally {
            // The countdown is cleared on cancellation as well as on normal completion.
            setAutoCountdown(0)
        }
    }

    fun daysRemaining(): Long? {
        val end = me?.expiresAt ?: return null
        return try {
            val then = OffsetDateTime.parse(end)
            // toDays truncates toward zero, so a span of 1 h 59 min left gives 0, and a past
            // expiry gives a negative or zero value.
            val days = Duration.between(OffsetDateTime.now(), then).toDays()
            days
        } catch (_: Exception) { null }
    }

    /** Returns whole days and the remaining hours until expiry, or null if unknown. */
    fun timeRemaining(): Pair<Long, Long>? {
        val end = me?.expiresAt ?: return null
        return try {
            val then = OffsetDateTime.parse(end)
            // Whole hours, split as days and hours; for example, 50 h gives (2, 2). Past expiry
            // gives negative parts, since % keeps the sign.
            val total = Duration.between(OffsetDateTime.now(), then).toHours()
            total / 24 to total % 24
        } catch (_: Exception) { null }
    }

    suspend fun prepareConnect(serverId: Int, name: String): ConnectInfo? {
        // Quick summary update so the VPN screen can show the name right away.
        VpnController.update {
            VpnState(
                phase = Phase.BUILDING,
                target = name,
                target_id = serverId,
            )
        }
        return try {
            val info = net.garvavik.android.net.ApiClient.connect(serverId)
            info
        } catch (e: net.garvavik.android.net.ApiException) {
            // A 401 resets to IDLE instead of ERROR, so no error is shown for the logout.
            if (e.status == 401) {
                // Session expired — force logout.
                net.garvavik.android.net.ApiClient.logout()
                VpnController.update { VpnState(Phase.IDLE) }
                null
            } else {
                val message = e.message ?: "network_error"
                VpnController.update { VpnState(Phase.ERROR, error = message) }
                null
            }
        } catch (e: Exception) {
            // Any other failure is reported with the same generic network_error key.
            VpnController.update { VpnState(Phase.ERROR, error = "network_error") }
            null
        }
    }

    val sharePort: Int get() = 8889

    companion object {
        // ISO-2 country codes used by regionRank.
        private val EUROPE_ISO = setOf(
            "NL", "DE", "SE", "FI", "FR", "RO", "IT", "ES", "NO", "GB",
            "DK", "PL", "CZ", "LT", "LV", "EE", "CH", "AT", "BE", "IE",
            "PT", "GR", "HR", "SK", "SI", "BG", "HU", "IS", "LU", "MD", "UA",
        )
        private val NEAR_ISO = setOf("US", "BR", "TR", "IL", "AE", "EG", "ZA")
    }
}

private fun pickBestFastPick(pings: ConcurrentHashMap<Int, Int>, pool: List<ServerPublic>): ServerPublic? {
    if (pool.isEmpty()) return null
    // Multiplying by 1.5 is done in Double before truncating, so even an Int.MAX_VALUE best does
    // not overflow the Int.
    val scored = pool.map { it to (pings[it.id] ?: Int.MAX_VALUE) }
    val bestMs = scored.minOf { it.second }
    // The cut-off is 1.5 times the fastest ping, but never below 450 ms. For example, a best ping
    // of 200 gives 450 and a best of 400 gives 600. A server with no ping is scored Int.MAX_VALUE,
    // so it only passes when the best ping is also missing.
    val floor = max(450, (bestMs * 1.5).toInt())
    val close = scored.filter { it.second <= floor }
    val pickFrom = close.ifEmpty { scored }.map { it.first }
    // Uniform random pick among the servers close to the fastest one.
    return pickFrom.random()
}

/**
 * Lower is better. Each load unit costs 2 ms of ping; for example, 80 ms at load 30 scores 140 and
 * 120 ms at load 5 scores 130, so the second server wins. A missing ping counts as 999999, which
 * ranks it behind every pinged server.
 */
private fun pickBestScore(vm: AppViewModel, s: ServerPublic): Int =
    (vm.pings[s.id] ?: 999_999) + s.load * 2
