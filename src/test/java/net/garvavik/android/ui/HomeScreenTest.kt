/*
 * Launches MainActivity with a stored session and checks what Home shows from the panel: days
 * left, an announcement and an update notice, plus the way into the location picker. Launcher
 * shortcuts are also checked. Disconnect starts the service with ACTION_STOP only once, even
 * across a recreate. Connect shows an auto-connect countdown that, once cancelled, does not come
 * back after a recreate.
 */
package net.garvavik.android.ui

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.garvavik.android.MainActivity
import net.garvavik.android.PanelRule
import net.garvavik.android.core.V2RayVpnService
import net.garvavik.android.stub.PanelStandIn
import net.garvavik.android.vm
import net.garvavik.android.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val stand = PanelRule()
    /**
     * An empty compose rule, because each test launches its own activity through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun homeShowsAccountAnnouncementAndUpdateAndOpensLocations() {
        stand.panel.addServer("Frankfurt 1", flag = "🇩🇪")
        stand.panel.addAnnouncement("Maintenance tonight", "Servers restart at 02:00")
        stand.panel.release = PanelStandIn.Release(20600, "2.6.0")
        stand.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            // A stored session opens on Home, which loads the account on entry.
            compose.waitForText("29 days left")
            compose.waitForText("Maintenance tonight")
            compose.onNodeWithText("Servers restart at 02:00").assertExists()
            compose.waitForText("Version 2.6.0 is available")
            compose.onNodeWithText("Server").performClick()
            compose.waitForText("Choose a location")
        }
    }

    @Test
    fun launcherShortcutsStopTheTunnelOrStartTheCancellableCountdown() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        stand.signIn()
        // The app registers its Connect and Disconnect shortcuts when it starts; the launcher sends their intents.
        ActivityScenario.launch(MainActivity::class.java).close()
        // Maps each shortcut id to the intent the launcher would send.
        val shortcuts = ShortcutManagerCompat.getDynamicShortcuts(app).associate { it.id to it.intent }
        ActivityScenario.launch<MainActivity>(shortcuts.getValue("sc_disconnect")).use {
            assertEquals(V2RayVpnService.ACTION_STOP, shadowOf(app).nextStartedService.action)
            // A rotation recreates the activity with the same intent; the shortcut was already handled.
            it.recreate()
            assertNull(shadowOf(app).nextStartedService)
        }
        ActivityScenario.launch<MainActivity>(shortcuts.getValue("sc_connect")).use {
            compose.waitForText("Auto-connecting in", substring = true)
            compose.onNodeWithText("Cancel").performClick()
            compose.onNodeWithText("Auto-connecting in", substring = true).assertDoesNotExist()
            it.recreate()
            // The countdown would start once the recreated Home has loaded.
            compose.waitForIdle()
            compose.waitUntil(10_000) { !it.vm().homeLoading }
            compose.onNodeWithText("Auto-connecting in", substring = true).assertDoesNotExist()
        }
    }
}
