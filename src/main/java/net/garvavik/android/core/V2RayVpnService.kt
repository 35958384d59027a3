package net.garvavik.android.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import libv2ray.CoreController
import libv2ray.Libv2ray
import net.garvavik.android.MainActivity
import net.garvavik.android.Prefs
import net.garvavik.android.R
import net.garvavik.android.net.ApiClient
import net.garvavik.android.net.ApiException
import net.garvavik.android.net.ExitIp
import net.garvavik.android.net.connect
import net.garvavik.android.net.getServers
import net.garvavik.android.net.heartbeat
import net.garvavik.android.widget.EldenWidget

/**
 * The tunnel: the TUN device and the Xray core for one server, kept alive with heartbeats to the
 * panel, publishing stats and quality into [VpnController], and failing over when it dies.
 * Started with the extras serverId, serverName, speed and heartbeat plus [PendingConnect];
 * [ACTION_STOP] ends it.
 */
class V2RayVpnService : VpnService() {
    var serverId = -1
        private set
    var serverName: String? = null
        private set
    var speedLimitKbps = 0
        private set
    // Bytes through the tunnel this session; heartbeats send what the panel has not had yet.
    @Volatile var totalUp = 0L
        private set
    @Volatile var totalDown = 0L
        private set
    private var sentUp = 0L
    private var sentDown = 0L
    private var heartbeatSec = 60

    private var tun: ParcelFileDescriptor? = null
    private var core: CoreController? = null
    private var throttle: Throttle? = null
    private var profile: BypassEngine.Profile? = null
    private var strategy: BypassEngine.Strategy? = null
    // The core config before any anti-censorship strategy is layered on it.
    private var base = ""
    private val jobs = CopyOnWriteArrayList<Job>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CrashHandler(this))

    override fun onCreate() {
        super.onCreate()
        // The widget shows the status and the server, so it is redrawn when either changes.
        scope.launch {
            VpnController.state.map { it.status to it.serverName }.distinctUntilChanged()
                .collect { EldenWidget.refresh(this@V2RayVpnService) }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            scope.launch { stop(DisconnectedOnStart) }
            return START_NOT_STICKY
        }
        // A start while up (another server) replaces the running tunnel.
        doTeardown()
        serverId = intent?.getIntExtra("serverId", -1) ?: -1
        serverName = intent?.getStringExtra("serverName")
        speedLimitKbps = intent?.getIntExtra("speed", 0) ?: 0
        heartbeatSec = intent?.getIntExtra("heartbeat", 60) ?: 60
        totalUp = 0; totalDown = 0; sentUp = 0; sentDown = 0
        startForeground(NOTIFICATION_ID, notification())
        jobs += scope.launch { bringUp() }
        return START_NOT_STICKY
    }

    // The system took the VPN away (another VPN app): close the session as a stop would. No super
    // call: it would stop the service before the final heartbeat.
    override fun onRevoke() {
        scope.launch { stop(DisconnectedOnRevoke) }
    }

    override fun onDestroy() {
        scope.cancel()
        doTeardown()
        EldenWidget.refresh(this)
        super.onDestroy()
    }

    private suspend fun bringUp() {
        val config = PendingConnect.config ?: return fail(InternalErrorState)
        DiagLog.log("connect $serverId kind=${PendingConnect.kind} tier=${PendingConnect.tier}")
        try {
            profile = BypassEngine.parseProfile(PendingConnect.bypass)
            tun = establish()
            startCore(config)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return fail(ConnectFailure(e))
        }
        VpnController.update(ConnectedAtState(System.currentTimeMillis()))
        jobs += scope.launch { VpnController.update(verifyExitIpStateUpdate(ExitIp.fetch())) }
        jobs += scope.launch { heartbeats() }
        jobs += scope.launch { stats() }
        jobs += scope.launch { startQualityLoop() }
        jobs += scope.launch { watchdog() }
    }

    private fun establish(): ParcelFileDescriptor {
        val b = Builder().setSession(serverName ?: getString(R.string.app_name)).setMtu(1500)
            .addAddress("10.10.14.1", 30).addRoute("0.0.0.0", 0)
        // The custom DNS may be a DoH URL, which the TUN can't take; the core resolves through it.
        runCatching { b.addDnsServer(Prefs.customDns.ifBlank { FALLBACK_DNS }) }.onFailure { b.addDnsServer(FALLBACK_DNS) }
        if (Prefs.ipv6) b.addAddress("fd00:10:10:14::1", 126).addRoute("::", 0)
        // An app that is not installed is skipped, not fatal.
        if (Prefs.splitMode == "include") {
            Prefs.splitApps.forEach { runCatching { b.addAllowedApplication(it) } }
        } else {
            // bypass holds either the panel's anti-DPI profile (JSON, for BypassEngine) or apps to
            // keep outside. The app itself stays outside: the core runs in its process, so the
            // core's connection to the server must not loop back into the tunnel.
            val bypassApps = PendingConnect.bypass?.takeUnless { it.trimStart().startsWith("{") }
                ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
            val excluded = if (Prefs.splitMode == "exclude") Prefs.splitApps else emptySet()
            (setOf(packageName) + excluded + bypassApps).forEach { runCatching { b.addDisallowedApplication(it) } }
        }
        return b.establish() ?: throw IllegalStateException("vpn_not_prepared")
    }

    /** Builds the core config for [config] and starts the core, behind the speed cap when set. */
    private suspend fun startCore(config: String) {
        val capped = speedLimitKbps > 0
        // Under a cap the core's SOCKS inbound moves inward and Throttle takes its usual port.
        base = XrayConfig.build(
            config, socksPort = if (capped) CORE_SOCKS_PORT else XrayConfig.SOCKS_PORT,
            dns = Prefs.customDns, adBlock = Prefs.adBlock, shareLan = Prefs.shareProxy,
        )
        // "aggressive" layers a strategy from the start; "auto" only once the tunnel dies.
        strategy = if (Prefs.antiCensorMode != "aggressive") null
        else BypassEngine.pickBest(base, BypassEngine.buildMatrix(profile, spoofSweep = true))
            ?: BypassEngine.spoofInitial(profile)
        if (capped) throttle = Throttle().apply { start(rate(speedLimitKbps), XrayConfig.SOCKS_PORT, CORE_SOCKS_PORT) }
        runCore()
    }

    private fun runCore() {
        val s = strategy
        val cfg = if (s == null) base else XrayConfig.applyStrategy(base, s.fragment, s.port, s.sni, s.ip)
        core = Libv2ray.newCoreController(NoopCoreCallbackHandler()).apply { startLoop(cfg, tun!!.fd) }
    }

    private fun stopCore() {
        runCatching { core?.stopLoop() }
        core = null
        throttle?.stop()
        throttle = null
    }

    /** Ends the loops, stops the core and the speed cap and closes the TUN device. */
    @Synchronized
    fun doTeardown() {
        jobs.forEach { it.cancel() }
        jobs.clear()
        stopCore()
        runCatching { tun?.close() }
        tun = null
    }

    fun stopForegroundCompat() = ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)

    /** The tunnel can't go on: show [reason] and stop. */
    private fun fail(reason: (ConnState) -> ConnState) {
        VpnController.update(reason)
        doTeardown()
        stopForegroundCompat()
        stopSelf()
    }

    /** Final heartbeat and disconnect after the teardown, then [end]. */
    private suspend fun stop(end: (ConnState) -> ConnState) {
        VpnController.update(DisconnectingOnStart)
        doTeardown()
        heartbeatThenDisconnect(totalUp - sentUp, totalDown - sentDown)
        VpnController.update(end)
        stopForegroundCompat()
        stopSelf()
    }

    private suspend fun heartbeats() {
        while (true) {
            delay(heartbeatSec * 1000L)
            val up = totalUp
            val down = totalDown
            val r = try {
                ApiClient.heartbeat(up - sentUp, down - sentDown)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                continue // a missed heartbeat is sent with the next one
            }
            sentUp = up
            sentDown = down
            // The panel names a revocation "session_revoked"; it must read as revoked, not a kick.
            if (!r.valid) return fail(r.reason?.takeIf { it != "session_revoked" }?.let { KickWithReason(it) } ?: SessionRevokedState)
            val kbps = r.speedLimitKbps ?: continue
            if (kbps != speedLimitKbps) {
                speedLimitKbps = kbps
                throttle?.setRate(rate(kbps))
                VpnController.update { it.copy(speedLimitKbps = kbps) }
            }
        }
    }

    private suspend fun stats() {
        while (true) {
            delay(1000L)
            val c = core ?: continue
            // The core counts since the last query, so one-second deltas are also the rates.
            val up = c.queryStats("proxy", "uplink")
            val down = c.queryStats("proxy", "downlink")
            totalUp += up
            totalDown += down
            VpnController.update(statsStateUpdate(this, up, down))
        }
    }

    /** Two failed checks in a row (15 s apart) mean the tunnel died. */
    private suspend fun watchdog() {
        var misses = 0
        while (true) {
            delay(15_000L)
            if (VpnController.state.value.status != ConnStatus.CONNECTED) continue
            misses = if (core?.isRunning == true && exitIpAlive()) 0 else misses + 1
            if (misses < 2) continue
            misses = 0
            if (!rotate() && Prefs.autoFailover) failover()
        }
    }

    /** Unless anti-censorship is off, moves the core to the next strategy that gets through. */
    private suspend fun rotate(): Boolean {
        if (Prefs.antiCensorMode == "off") return false
        val matrix = BypassEngine.buildMatrix(profile, exclude = strategy?.key, spoofSweep = true)
        strategy = BypassEngine.pickWorking(base, matrix) ?: return false
        runCatching { core?.stopLoop() }
        runCore()
        VpnController.update(RotateToConnected)
        return true
    }

    private suspend fun failover() {
        VpnController.update(MarkFailoverPending)
        val r = runCatching { failoverProbe(this) }.recoverCatching {
            VpnController.update(MarkFailoverPendingRetry)
            failoverProbeRetry(this)
        }
        // A stop meanwhile wins over whatever the failover ended in.
        currentCoroutineContext().ensureActive()
        VpnController.update(ClearFailoverPending)
        r.onFailure { e ->
            fail(
                when ((e as? ApiException)?.status) {
                    401 -> AttemptFailoverRevoked
                    0 -> PanelUnreachableState
                    else -> AttemptFailoverError(e)
                },
            )
        }
    }

    /** Moves the tunnel to the fastest other server of this country (any, with the global fallback). */
    internal suspend fun attemptFailover() {
        VpnController.update(FailoverFlagOnServers)
        val all = ApiClient.getServers()
        val country = all.firstOrNull { it.id == serverId }?.country
        val others = all.filter { it.id != serverId }
        val pool = others.filter { it.country == country }
        val delays = ConcurrentHashMap<Int, Int>()
        bestByDelayScope(pool.take(FAILOVER_SAMPLE), Semaphore(4), delays)
        // The global fallback is for when no server of this country answers, not only when none is listed.
        if (delays.isEmpty() && Prefs.failoverFallbackGlobal) {
            bestByDelayScope((others - pool.toSet()).take(FAILOVER_SAMPLE), Semaphore(4), delays)
        }
        // Only a server that answered the probe is worth moving to.
        val next = others.filter { delays.containsKey(it.id) }.minByOrNull { delays.getValue(it.id) }
            ?: throw IllegalStateException("no_failover_server")
        VpnController.update(FailoverFlagOnPick)
        VpnController.update { it.copy(pendingServerId = next.id) }
        val info = ApiClient.connect(next.id)
        VpnController.update(FailoverFlagOnConnect)
        stopCore()
        serverId = next.id
        serverName = next.name
        speedLimitKbps = info.speedLimitKbps
        heartbeatSec = info.heartbeatSeconds
        profile = BypassEngine.parseProfile(info.bypass)
        startCore(info.config)
        VpnController.update(swapServerStateUpdate(this))
        VpnController.update(verifyExitIpStateUpdate(ExitIp.fetch()))
    }

    private fun notification(): Notification {
        if (Build.VERSION.SDK_INT >= 26) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.vpn_channel_name), NotificationManager.IMPORTANCE_LOW),
            )
        }
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(serverName)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_STOP = "net.garvavik.android.STOP"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1
        // The core's SOCKS inbound while Throttle holds XrayConfig.SOCKS_PORT.
        private const val CORE_SOCKS_PORT = 10818
        private const val FALLBACK_DNS = "1.1.1.1"
        // How many candidate servers a failover measures.
        private const val FAILOVER_SAMPLE = 8

        // The cap is in kilobits per second; Throttle takes bytes per second.
        private fun rate(kbps: Int) = kbps * 125L
    }
}
