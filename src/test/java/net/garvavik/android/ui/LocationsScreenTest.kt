/*
 * Runs the location picker from Home against three servers, two German and one American. Picking a
 * server, or a country's best-server card, sets the view model's selection. Search keeps only the
 * matching group and server, and a location request typed at the bottom reaches the panel trimmed.
 */
package net.garvavik.android.ui

import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import net.garvavik.android.MainActivity
import net.garvavik.android.PanelRule
import net.garvavik.android.vm
import net.garvavik.android.waitForText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationsScreenTest {
    @get:Rule val stand = PanelRule()
    @get:Rule val compose = createEmptyComposeRule()

    private var usId = 0

    @Before fun signedInWithServers() {
        stand.panel.addServer("Germany Frankfurt 1", flag = "🇩🇪")
        stand.panel.addServer("Germany Berlin 1", flag = "🇩🇪")
        usId = stand.panel.addServer("New York 1", flag = "🇺🇸")
        stand.signIn()
    }

    /**
     * Waits for both the account and all three servers, so the picker opens with complete groups.
     */
    private fun openLocations(sc: ActivityScenario<MainActivity>) {
        compose.waitForText("29 days left")
        compose.waitUntil(10_000) { sc.vm().servers.size == 3 }
        compose.onNodeWithText("Locations").performClick()
        compose.waitForText("Choose a location")
    }

    @Test
    fun pickingAServerOrALocationsAutoCardSetsTheChoice() {
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            openLocations(sc)
            // Opening the picker measures the servers; a group head shows its best ping.
            compose.waitForText(" ms", substring = true)
            // Groups start collapsed: the country head is tapped before its server can be reached.
            compose.onNodeWithText("United States").performClick()
            compose.onNodeWithText("New York 1").performScrollTo().performClick()
            // Home shows the pick as flag plus name.
            compose.waitForText("🇺🇸 New York 1")
            assertEquals(usId, sc.vm().selected)

            compose.onNodeWithText("Locations").performClick()
            compose.onNodeWithText("Germany").performClick()
            // The card's text uses "DE", while the stored locationAuto is "de".
            compose.onNodeWithText("Best server in DE").performScrollTo().performClick()
            compose.waitForText("Best in de")
            assertEquals(AppViewModel.LOC_AUTO_ID, sc.vm().selected)
            assertEquals("de", sc.vm().locationAuto)
        }
    }

    @Test
    fun searchNarrowsTheGroupsAndTheRequestReachesThePanel() {
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            openLocations(sc)
            // The combined matcher finds the editable field by its placeholder, not some other
            // node with that text.
            compose.onNode(hasText("Search country, city or server…") and hasSetTextAction()).performTextInput("frank")
            // A search opens what matches and drops the rest.
            compose.waitForText("Germany Frankfurt 1")
            compose.onNodeWithText("Germany Berlin 1").assertDoesNotExist()
            compose.onNodeWithText("United States").assertDoesNotExist()

            // request_location is a lazy-list key; scrolling by key brings an item into
            // composition that may not exist yet.
            compose.onNode(hasScrollToKeyAction()).performScrollToKey("request_location")
            compose.onNode(hasText("e.g. Japan, Brazil…") and hasSetTextAction()).performTextInput(" Japan ")
            compose.onNodeWithText("Send").performClick()
            compose.waitForText("✓ Request sent. Thanks!")
            assertEquals("Japan", stand.panel.lastLocationRequest)
        }
    }
}
