package net.garvavik.android.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import net.garvavik.android.MainActivity
import net.garvavik.android.stub.PanelStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val stand = UiPanelRule()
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
}
