/*
 * Runs a full connect and disconnect against the test panel under Robolectric, with the VPN
 * builder replaced by a shadow that records the tunnel it is given. The test taps Connect on Home,
 * answers the system consent itself and builds the service from the intent the app started. It
 * then checks the VpnController state, the tunnel's addresses, routes and excluded apps, and the
 * panel's session records after Disconnect.
 */
package net.garvavik.android.core

import android.Manifest
import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.garvavik.android.MainActivity
import net.garvavik.android.PanelRule
import net.garvavik.android.Prefs
import net.garvavik.android.pollMain
import net.garvavik.android.stub.ShadowVpnServiceBuilder
import net.garvavik.android.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The tunnel as the user runs it: Home's connect, the VPN consent, the service, then disconnect. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class ConnectFlowTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val stand = PanelRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val panel get() = stand.panel
    /**
     * A getter, so every read inside a poll sees the latest value.
     */
    private val state get() = VpnController.state.value

    @Test
    fun homeConnectReachesConnectedAndDisconnectClosesTheSession() {
        val id = panel.addServer("Frankfurt", "Germany", "🇩🇪")
        stand.signIn()
        // Failover is switched off for this run, and IPv6 and the exclude split list are set so
        // their effects show in the tunnel checks below.
        Prefs.autoFailover = false
        Prefs.ipv6 = true
        Prefs.splitMode = "exclude"
        Prefs.splitApps = setOf("com.example.bank")
        // Granted up front, since the run later expects the service to have posted a foreground
        // notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            lateinit var act: MainActivity
            sc.onActivity { act = it }
            // The account summary and the server list arrive together.
            compose.waitForText("days left", substring = true)
            // Other nodes also read "Connect"; leaving out selectable ones picks the button.
            compose.onNode(hasText("Connect") and !isSelectable()).performClick()
            // The connect request reaches the consent screen only after background work, so the
            // main looper is run until the app asks for it.
            pollMain { shadowOf(act).peekNextStartedActivityForResult() != null }
            // The system's VPN consent dialog, answered yes.
            shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
            val start = shadowOf(app).nextStartedService
            assertEquals(id, start.getIntExtra("serverId", -1))
            assertTrue(PendingConnect.config!!.contains("127.0.0.1:${panel.peerPort(id)}"))
            // Robolectric records the started service without running it, so the test builds the
            // service from that intent and delivers the start command itself.
            val svc = Robolectric.buildService(V2RayVpnService::class.java, start).create().startCommand(0, 1)
            try {
                pollMain { state.status == ConnStatus.CONNECTED }
                assertEquals("Frankfurt", state.serverName)
                assertNotNull(shadowOf(svc.get()).lastForegroundNotification)
                val tun = ShadowVpnServiceBuilder.last!!
                // With IPv6 on, the tunnel gets an IPv6 address next to the IPv4 one and a default
                // route for each family.
                assertEquals(listOf("10.10.14.1/30", "fd00:10:10:14::1/126"), tun.addresses)
                assertEquals(listOf("0.0.0.0/0", "::/0"), tun.routes)
                // The app itself stays outside so its panel calls never loop through the tunnel.
                assertEquals(setOf(app.packageName, "com.example.bank"), tun.disallowedApps.toSet())
                assertTrue(tun.allowedApps.isEmpty())

                compose.onNodeWithText("Disconnect").performClick()
                val stop = shadowOf(app).nextStartedService
                assertEquals(V2RayVpnService.ACTION_STOP, stop.action)
                // The Disconnect tap only queues the stop intent; it is handed to the running
                // service here.
                svc.get().onStartCommand(stop, 0, 2)
                pollMain { shadowOf(svc.get()).isStoppedBySelf }
                assertEquals(ConnStatus.DISCONNECTED, state.status)
                assertEquals(1, panel.disconnects)
                // The panel saw exactly one disconnect, and no open session remains for the
                // account.
                assertEquals(0, panel.sessionCount("ana"))
                // The stand-in core moves no bytes, so there is no usage left for a final heartbeat.
                assertEquals(0, panel.count("POST /api/heartbeat"))
            } finally {
                // Destroyed in finally so a failed check does not leave the service running into
                // later tests.
                svc.destroy()
            }
        }
    }
}
