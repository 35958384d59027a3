/*
 * Hosts the app's whole UI as one Compose activity and connects it to the VPN service. onCreate
 * restores the theme, reads the shortcut extras and registers the VPN-consent and notification
 * launchers. It then builds a tree that shows Login, an overlay screen or the tabbed layout,
 * chosen from the view model's login state and two saveable strings. A connect request goes from
 * HomeScreen through onConnect, which gets connection info from the view model, asks for VPN
 * consent if needed and hands the config to V2RayVpnService. Every disconnect path sends the
 * service an explicit stop action.
 */
package net.garvavik.android

import android.Manifest
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import net.garvavik.android.core.ConnStatus
import net.garvavik.android.core.PendingConnect
import net.garvavik.android.core.V2RayVpnService
import net.garvavik.android.core.VpnController
import net.garvavik.android.data.ConnectInfo
import net.garvavik.android.data.ServerPublic
import net.garvavik.android.ui.AppBottomNav
import net.garvavik.android.ui.AppViewModel
import net.garvavik.android.ui.DiagnosticsScreen
import net.garvavik.android.ui.EldenTheme
import net.garvavik.android.ui.HomeScreen
import net.garvavik.android.ui.LocationsScreen
import net.garvavik.android.ui.LoginScreen
import net.garvavik.android.ui.SettingsScreen
import net.garvavik.android.ui.SplitTunnelScreen
import net.garvavik.android.ui.TicketsScreen
import net.garvavik.android.ui.ThemeState
import net.garvavik.android.ui.TvFrame
import net.garvavik.android.ui.UsageScreen

class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()
    /**
     * Holds the connection info and server while the VPN consent dialog is open. onConnect sets
     * these only when consent is needed, and the vpnPermLauncher callback reads and clears them.
     */
    private var pendingInfo: ConnectInfo? = null
    private var pendingServer: ServerPublic? = null
    /**
     * Both launchers are registered in onCreate because registerForActivityResult must be called
     * before the activity is started; lateinit depends on that order.
     */
    private lateinit var vpnPermLauncher: ActivityResultLauncher<Intent>
    private lateinit var notifPermLauncher: ActivityResultLauncher<String>
    // Set when a "connect" shortcut launches the activity; read by the Compose tree.
    val autoConnect = mutableStateOf(false)

    /**
     * Any single check is enough, so a device with a leanback feature or without a touchscreen
     * feature also counts as a TV. The result locks landscape orientation and is passed to
     * TvFrame.
     */
    private fun isTv(): Boolean {
        val ui = getSystemService(UI_MODE_SERVICE) as UiModeManager
        return ui.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
            !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeState.apply(Prefs.theme) // restore the saved theme before rendering
        ThemeState.applyAccent(Prefs.accentTheme) // restore the saved accent
        // A recreated activity (saved state) has handled its intent's shortcut already.
        autoConnect.value = savedInstanceState == null && intent?.getBooleanExtra(EXTRA_AUTOCONNECT, false) == true
        // The same first-launch guard keeps a recreated activity from sending a second stop
        // request.
        if (savedInstanceState == null && intent?.getBooleanExtra(EXTRA_DISCONNECT, false) == true) onDisconnect()
        // Runs on every onCreate, so the shortcut labels follow whatever language Prefs holds at
        // that moment.
        registerShortcuts() // dynamic Connect/Disconnect shortcuts
        val tv = isTv()
        if (tv) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        vpnPermLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            val info = pendingInfo
            val sp = pendingServer
            // Starting needs RESULT_OK and both pending values. Otherwise the shared controller
            // state is set to ERROR with the message key "vpn_permission_denied".
            if (res.resultCode == RESULT_OK && info != null && sp != null) startVpn(info, sp)
            else VpnController.update { it.copy(status = ConnStatus.ERROR, message = "vpn_permission_denied") }
            // Cleared in both cases so that a later result cannot reuse a stale server.
            pendingInfo = null
            pendingServer = null
        }
        // The result is ignored, so the app runs the same whether or not notifications are
        // allowed.
        notifPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* ignore */ }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions never see
        // the prompt.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        setContent {
            EldenTheme {
                // English forces LTR; every other language is RTL.
                val dir = if (vm.language == "en") LayoutDirection.Ltr else LayoutDirection.Rtl
                CompositionLocalProvider(LocalLayoutDirection provides dir) {
                // Recomposes on each emission of VpnController's state flow, so every screen given
                // conn shows the live connection status.
                val conn by VpnController.state.collectAsState()
                // survive activity recreation
                var tab by rememberSaveable { mutableStateOf("connect") }
                var overlay by rememberSaveable { mutableStateOf<String?>(null) } // "split" | "diagnostics" | "usage" | "tickets"
                // A connect request from a shortcut returns to Home.
                LaunchedEffect(autoConnect.value) {
                    if (autoConnect.value) {
                        overlay = null
                        tab = "connect"
                    }
                }
                // Back closes an overlay or returns to Home instead of closing the app.
                // Only once signed in (the Login screen is the root), and never on Home itself.
                BackHandler(enabled = vm.loggedIn && (overlay != null || tab != "connect")) {
                    // The overlay is closed first; back only switches the tab when no overlay is
                    // open. An overlay opened from Settings therefore takes two presses to reach
                    // Home: overlay to settings, then settings to connect.
                    if (overlay != null) overlay = null else tab = "connect"
                }
                TvFrame(tv) {
                    // Order matters here. The login check wins over any saved overlay, and an
                    // overlay replaces both the tab content and the bottom nav.
                    when {
                        !vm.loggedIn -> LoginScreen(vm)
                        overlay == "split" -> SplitTunnelScreen(vm) { overlay = null }
                        overlay == "diagnostics" -> DiagnosticsScreen(vm, conn) { overlay = null }
                        overlay == "usage" -> UsageScreen(vm) { overlay = null }
                        overlay == "tickets" -> TicketsScreen(vm) { overlay = null }
                        else -> Column(Modifier.fillMaxSize()) {
                            // weight(1f) gives the tab content all the height left above the
                            // bottom nav.
                            Box(Modifier.weight(1f)) {
                                // "settings" and "account" share one SettingsScreen and differ
                                // only in manageSubInitially. Any other value, including
                                // "connect", falls through to HomeScreen. On logout, the stop
                                // request is sent before vm.logout.
                                when (tab) {
                                    "locations" -> LocationsScreen(vm, conn) { tab = "connect" }
                                    "settings", "account" -> SettingsScreen(
                                        vm = vm,
                                        onBack = { tab = "connect" },
                                        onLogout = { onDisconnect(); vm.logout(); tab = "connect" },
                                        onOpenSplitTunnel = { overlay = "split" },
                                        onOpenDiagnostics = { overlay = "diagnostics" },
                                        onOpenUsage = { overlay = "usage" },
                                        onOpenTickets = { overlay = "tickets" },
                                        manageSubInitially = (tab == "settings")
                                    )
                                    else -> HomeScreen(
                                        vm = vm, conn = conn,
                                        onConnect = { onConnect(it) }, onDisconnect = { onDisconnect() },
                                        onOpenAccount = { tab = "account" },
                                        onOpenLocations = { tab = "locations" },
                                        autoConnect = autoConnect.value,
                                        onAutoConnectConsumed = { autoConnect.value = false }
                                    )
                                }
                            }
                            // The nav sets the tab directly. It does not need to clear overlay,
                            // because this layout is shown only while overlay is null.
                            AppBottomNav(tab, vm.language) { tab = it }
                        }
                    }
                }
                }
            }
        }
    }

    /**
     * The work runs in lifecycleScope, so it is cancelled if the activity is destroyed. A null
     * from prepareConnect ends the attempt here without any further change.
     */
    private fun onConnect(server: ServerPublic) {
        lifecycleScope.launch {
            val info = vm.prepareConnect(server.id, server.name) ?: return@launch
            // Returns null when the app already holds VPN consent. Otherwise it returns an Intent
            // for the system dialog, whose result arrives in vpnPermLauncher.
            val prep = VpnService.prepare(this@MainActivity)
            if (prep != null) {
                pendingInfo = info; pendingServer = server
                vpnPermLauncher.launch(prep)
            } else {
                startVpn(info, server)
            }
        }
    }

    /**
     * Config, bypass, kind and tier reach the service through the PendingConnect object rather
     * than the intent, so they must be written before the service starts. Server id, name, speed
     * limit and heartbeat travel as intent extras.
     */
    private fun startVpn(info: ConnectInfo, server: ServerPublic) {
        PendingConnect.config = info.config
        PendingConnect.bypass = info.bypass
        PendingConnect.kind = info.kind
        PendingConnect.tier = server.tier
        val intent = Intent(this, V2RayVpnService::class.java).apply {
            putExtra("serverId", server.id)
            putExtra("serverName", server.name)
            putExtra("speed", info.speedLimitKbps)
            putExtra("heartbeat", info.heartbeatSeconds)
        }
        // On API 26 and later, a service started this way must call startForeground soon after it
        // starts.
        ContextCompat.startForegroundService(this, intent)
    }

    /** Asks the service to stop with an explicit stop action. */
    private fun onDisconnect() {
        // Uses startService with the STOP action and leaves the teardown to the service.
        startService(Intent(this, V2RayVpnService::class.java).setAction("net.garvavik.android.STOP"))
    }

    /** Dynamic one-tap Connect/Disconnect shortcuts. */
    private fun registerShortcuts() {
        // Labels depend on the saved Prefs language; any value other than "fa" gives the English
        // labels.
        val fa = Prefs.language == "fa"
        val icon = IconCompat.createWithResource(this, R.mipmap.ic_launcher)
        // Each shortcut relaunches MainActivity with exactly one boolean extra set to true, which
        // onCreate or onNewIntent then reads.
        fun sc(id: String, label: String, extra: String) =
            ShortcutInfoCompat.Builder(this, id)
                .setShortLabel(label).setLongLabel(label).setIcon(icon)
                .setIntent(Intent(this, MainActivity::class.java)
                    .setAction(Intent.ACTION_VIEW).putExtra(extra, true))
                .build()
        // setDynamicShortcuts replaces the whole dynamic set, so calling it on each onCreate does
        // not pile up duplicates. Any failure is swallowed.
        try {
            ShortcutManagerCompat.setDynamicShortcuts(
                this,
                listOf(
                    sc("sc_connect", if (fa) "اتصال" else "Connect", EXTRA_AUTOCONNECT),
                    sc("sc_disconnect", if (fa) "قطع اتصال" else "Disconnect", EXTRA_DISCONNECT),
                )
            )
        } catch (_: Throwable) { /* shortcuts are best-effort */ }
    }

    companion object {
        /**
         * These keys are written by registerShortcuts and read in onCreate and onNewIntent, so the
         * two sides must match.
         */
        const val EXTRA_AUTOCONNECT = "autoconnect"
        const val EXTRA_DISCONNECT = "disconnect"
    }

    // Delivered when the activity is already running (e.g. launched from a shortcut).
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent rather than the one that first
        // created the activity.
        setIntent(intent)
        // Only ever sets the flag to true; HomeScreen clears it once it has acted on the request.
        // Unlike onCreate, no saved-state guard applies here.
        if (intent.getBooleanExtra(EXTRA_AUTOCONNECT, false)) autoConnect.value = true
        if (intent.getBooleanExtra(EXTRA_DISCONNECT, false)) onDisconnect()
    }
}
