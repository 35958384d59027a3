/*
 * Runs V2RayVpnService under Robolectric against the panel from PanelRule, with VpnService.Builder
 * shadowed so the app lists it sets can be read back. Each tunnel is started by startTunnel, which
 * fetches the connect info, fills PendingConnect, resets VpnController and starts the service. It
 * then polls the shared VpnController state until CONNECTED. Panel-side actions such as a speed
 * limit, a kick, a revocation or a server going down are then checked through that same state.
 * Every controller built is destroyed after the test.
 */
package net.garvavik.android.core

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.garvavik.android.PanelRule
import net.garvavik.android.Prefs
import net.garvavik.android.net.ApiClient
import net.garvavik.android.net.connect
import net.garvavik.android.pollMain
import net.garvavik.android.stub.ShadowVpnServiceBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/**
 * The shadow records each builder, so ShadowVpnServiceBuilder.last holds the allowed and
 * disallowed apps of the latest tunnel.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class VpnServiceTest {
    @get:Rule val stand = PanelRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val panel get() = stand.panel
    /**
     * Filled by service() so tearDown can destroy every service a test created.
     */
    private val services = mutableListOf<ServiceController<V2RayVpnService>>()
    /**
     * A getter, so each poll reads the current value of the shared VpnController state rather than
     * a snapshot.
     */
    private val state get() = VpnController.state.value

    @Before
    fun setUp() {
        // The stand-in core has no proxy to answer the watchdog's liveness check.
        Prefs.autoFailover = false
        // Signs in before any test calls ApiClient.connect.
        stand.signIn()
    }

    @After
    fun tearDown() {
        // Destroys every controller, including those whose service already stopped itself.
        services.forEach { it.destroy() }
    }

    /**
     * Only create() runs here; startCommand is left to the caller.
     */
    private fun service(intent: Intent) =
        Robolectric.buildService(V2RayVpnService::class.java, intent).create().also { services += it }

    /** What MainActivity.startVpn does after a granted consent, for tests that begin at the service. */
    private fun startTunnel(serverId: Int, bypass: String? = null): ServiceController<V2RayVpnService> {
        val info = runBlocking { ApiClient.connect(serverId) }
        // PendingConnect must be filled before startCommand, since the intent carries only the id,
        // speed limit and heartbeat.
        PendingConnect.config = info.config
        PendingConnect.bypass = bypass
        // Clears state left by an earlier tunnel in the same test, so the CONNECTED poll waits for
        // this one.
        VpnController.reset()
        val c = service(
            Intent(app, V2RayVpnService::class.java).putExtra("serverId", serverId)
                .putExtra("speed", info.speedLimitKbps).putExtra("heartbeat", info.heartbeatSeconds),
        ).startCommand(0, 1)
        // The service connects asynchronously, so this polls the main looper until the state
        // reports CONNECTED.
        pollMain { state.status == ConnStatus.CONNECTED }
        return c
    }

    @Test
    fun heartbeatAppliesSpeedLimitAndEndsOnKickOrRevoke() {
        // With a one-second heartbeat, panel-side changes reach the service within a few polls.
        panel.heartbeatSeconds = 1
        val id = panel.addServer("Frankfurt", "Germany")
        // bypass as a package list keeps those apps outside the tunnel too.
        val first = startTunnel(id, bypass = "org.telegram.messenger, com.whatsapp")
        // The app's own package is disallowed together with the bypass entries, and the spaces
        // after the comma are dropped. For example, "org.telegram.messenger, com.whatsapp" yields
        // two names, plus the app's package, for three.
        assertEquals(
            setOf(app.packageName, "org.telegram.messenger", "com.whatsapp"),
            ShadowVpnServiceBuilder.last!!.disallowedApps.toSet(),
        )
        // The new limit reaches VpnController only through a heartbeat, which is why the poll
        // follows.
        panel.setSpeedLimit("ana", 512)
        pollMain { state.speedLimitKbps == 512 }
        panel.kickSession("ana", "admin_kick")
        // isStoppedBySelf is set once the service has called stopSelf.
        pollMain { shadowOf(first.get()).isStoppedBySelf }
        // The kick reason becomes the message, and revoked stays false, which tells a kick apart
        // from a revocation.
        assertEquals(ConnStatus.ERROR to "admin_kick", state.status to state.message)
        assertFalse(state.revoked)

        // Include mode lets only the chosen apps through; a revocation sets the revoked flag.
        Prefs.splitMode = "include"
        Prefs.splitApps = setOf("org.mozilla.firefox")
        val second = startTunnel(id)
        // VpnService.Builder does not allow both lists at once, so in include mode even the app's
        // own package is not disallowed.
        assertEquals(listOf("org.mozilla.firefox"), ShadowVpnServiceBuilder.last!!.allowedApps)
        assertTrue(ShadowVpnServiceBuilder.last!!.disallowedApps.isEmpty())
        panel.revokeSession("ana")
        pollMain { shadowOf(second.get()).isStoppedBySelf }
        assertEquals(ConnStatus.ERROR to "session_revoked", state.status to state.message)
        assertTrue(state.revoked)
    }

    @Test
    fun failoverPicksAnsweringServerOfTheCountryThenGlobalFallback() {
        // Four servers, three in Germany. Server c is down from the start.
        val a = panel.addServer("Frankfurt", "Germany")
        val b = panel.addServer("Berlin", "Germany")
        val c = panel.addServer("Munich", "Germany")
        val d = panel.addServer("Paris", "France")
        panel.takeServerDown(c)
        // get() returns the service instance, so attemptFailover can be called directly.
        val svc = startTunnel(a).get()
        // Starting from a, the German candidates are b and c. Server c is down, so b is picked.
        runBlocking { svc.attemptFailover() }
        assertEquals(b, state.serverId)
        assertEquals("Berlin", state.serverName)
        assertEquals(ConnStatus.CONNECTED, state.status)

        // No other German server answers: without the global fallback there is nowhere to go.
        panel.takeServerDown(a)
        Prefs.failoverFallbackGlobal = false
        // runCatching keeps the thrown exception so its message can be checked.
        val e = runCatching { runBlocking { svc.attemptFailover() } }.exceptionOrNull()
        assertEquals("no_failover_server", e?.message)
        Prefs.failoverFallbackGlobal = true
        // With the global fallback on, the only answering server is in France, so d is picked.
        runBlocking { svc.attemptFailover() }
        assertEquals(d, state.serverId)
    }
}
