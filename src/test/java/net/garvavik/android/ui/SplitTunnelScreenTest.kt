/*
 * Checks the per-app split-tunnel screen end to end. Robolectric's package manager is given
 * launcher entries, and the screen must list each other package once and hide this app. The chosen
 * mode and app must land in Prefs and show again when the screen is opened anew.
 */
package net.garvavik.android.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import net.garvavik.android.Prefs
import net.garvavik.android.SignedInScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplitTunnelScreenTest : SignedInScreen() {
    /**
     * Builds a launcher entry as the package manager returns it. The label needs no resources, and
     * the package-qualified activity name keeps two entries of one package apart.
     */
    private fun launchable(pkg: String, label: String, activity: String) = ResolveInfo().apply {
        nonLocalizedLabel = label
        activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.$activity" }
    }

    @Test
    fun otherLaunchableAppsListedOnceAndModeAndAppsSurviveRestart() {
        // Maps has two launcher entries; this app has its own too.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        listOf(launchable("org.example.maps", "Maps", "Main"), launchable("org.example.maps", "Maps", "Widgets"),
            launchable(app.packageName, "GarvaVik", "MainActivity"))
            .forEach { shadowOf(app.packageManager).addResolveInfoForIntent(launcher, it) }

        openFromSettings("Split tunneling (per-app)").use {
            waitFor("org.example.maps")
            // Two launcher entries of one package still give a single row.
            compose.onAllNodesWithText("org.example.maps").assertCountEquals(1)
            // The app's own launcher entry is left out of the list.
            compose.onNodeWithText(app.packageName).assertDoesNotExist()
            compose.onNodeWithText("All apps EXCEPT selected").performClick()
            compose.onNodeWithText("Maps").performClick()
            // Lets the clicks settle before the screen closes and Prefs is read.
            compose.waitForIdle()
        }
        assertEquals("exclude", Prefs.splitMode)
        assertEquals(setOf("org.example.maps"), Prefs.splitApps)

        // A fresh activity and view model read both back from Prefs.
        openFromSettings("Split tunneling (per-app)").use {
            waitFor("org.example.maps")
            compose.onNode(isToggleable()).assertIsOn()
            compose.onNodeWithText("‹ Back").performClick()
            // Back in settings, the split-tunnel entry sums up the exclude mode.
            compose.onNodeWithText("All but selected").assertExists()
        }
    }
}
