package net.garvavik.android.ui

import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import net.garvavik.android.PanelRule
import net.garvavik.android.core.ConnState
import net.garvavik.android.core.ConnStatus
import net.garvavik.android.core.VpnController
import net.garvavik.android.data.ServerPublic
import net.garvavik.android.pollMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    @get:Rule val stand = PanelRule()
    private val panel get() = stand.panel

    private fun loadedModel(): AppViewModel {
        stand.signIn()
        // loadHome works off the main thread. The model is ready once me is set and homeLoading
        // has cleared.
        return AppViewModel().also { vm -> vm.loadHome(); pollMain { vm.me != null && !vm.homeLoading } }
    }

    @Test
    fun tvPairingKeepsPollingWhilePendingAndEndsExpiredOn404() {
        val main = shadowOf(Looper.getMainLooper())
        // The model waits 3 s between claims; its next claim is then the main looper's next task.
        fun nextClaimWaiting() = main.nextScheduledTaskTime.toMillis() == SystemClock.uptimeMillis() + 3000
        val vm = AppViewModel()
        vm.startTvPairing()
        pollMain { vm.pairCode != null && nextClaimWaiting() }
        assertEquals(panel.lastPairUserCode, vm.pairCode)
        // Advancing 3 s runs the pending claim. The poll then waits for the one after it.
        main.idleFor(3, TimeUnit.SECONDS)
        pollMain { nextClaimWaiting() }
        // The single claim so far found the pairing still pending, so there is no error.
        assertEquals(1, panel.count("POST /api/pair/claim"))
        assertNull(vm.pairError)

        panel.expirePairing(vm.pairCode!!)
        // The next claim gets 404 for the expired code. Pairing stops with "expired", the code is
        // cleared, and no one is signed in.
        main.idleFor(3, TimeUnit.SECONDS)
        pollMain { vm.pairError != null }
        assertEquals("expired", vm.pairError)
        assertNull(vm.pairCode)
        assertFalse(vm.loggedIn)
        assertEquals(2, panel.count("POST /api/pair/claim"))
    }

    @Test
    fun loadHomeKeepsTheLiveServerThenAStillListedPickOrAuto() {
        val a = panel.addServer("Frankfurt 1", flag = "🇩🇪")
        val b = panel.addServer("Paris 1", flag = "🇫🇷")
        val vm = loadedModel()
        vm.selected = a
        // Connected to b while a is picked: the live server wins.
        VpnController.update { ConnState(ConnStatus.CONNECTED, serverId = b) }
        vm.loadHome()
        pollMain { !vm.homeLoading }
        assertEquals(b, vm.selected)

        // Not connected: a pick the panel no longer lists falls back to auto.
        VpnController.reset()
        // 999 is not a server the panel lists.
        vm.selected = 999
        vm.loadHome()
        pollMain { !vm.homeLoading }
        assertEquals(AppViewModel.AUTO_ID, vm.selected)

        // A location's auto pick is left as it is.
        vm.selectLocationAuto("fr")
        vm.loadHome()
        pollMain { !vm.homeLoading }
        assertEquals(AppViewModel.LOC_AUTO_ID, vm.selected)
        assertEquals("fr", vm.locationAuto)
    }

    @Test
    fun pickBestScoresByPingAndAutoConnectTakesTheNearestVerifiedRegion() {
        val de = panel.addServer("Frankfurt 1", flag = "🇩🇪")
        val us = panel.addServer("New York 1", flag = "🇺🇸")
        val vip = panel.addServer("Frankfurt VIP", flag = "🇩🇪", tier = "vip")
        val vm = loadedModel()
        // The lowest ping wins among measured servers, VIP ones left out.
        vm.pings = mapOf(de to 300, us to 80, vip to 10)
        // VIP is left out despite 10 ms, and 80 beats 300.
        assertEquals(us, vm.pickBest()?.id)

        fun connectTarget(): ServerPublic? {
            var target: ServerPublic? = null
            vm.beginConnect { target = it }
            // beginConnect resolves off the main thread. isResolving clears when a target is
            // chosen or none is found.
            pollMain { !vm.isResolving }
            return target
        }
        // Auto mode probes the servers for real and takes Europe before the rest of the world.
        vm.selected = AppViewModel.AUTO_ID
        assertEquals(de, connectTarget()?.id)
        // A European server that doesn't answer is passed over for a verified one in the near region.
        val tr = panel.addServer("Istanbul 1", flag = "🇹🇷")
        panel.takeServerDown(de)
        vm.loadHome()
        // Waits until the reload lists all four servers, Istanbul included.
        pollMain { !vm.homeLoading && vm.servers.size == 4 }
        assertEquals(tr, connectTarget()?.id)
    }
}
