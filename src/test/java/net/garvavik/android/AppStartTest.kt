package net.garvavik.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import net.garvavik.android.core.DiagLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Empty rule, because ActivityScenario launches the activity, not the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so each use fetches the application under test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()

    @Test
    fun startBindsPrefsAndLogAndCopiesGeoAssetsOnce() {
        // Android ran App.onCreate before the test: the store, the log and the assets are in place.
        assertEquals("fa", Prefs.language)
        assertTrue(DiagLog.dump().contains("app start"))
        val geoip = File(app.filesDir, "geoip.dat")
        val asset = app.assets.open("geoip.dat").use { it.readBytes() }
        assertTrue(asset.contentEquals(geoip.readBytes()))
        // The marker records which asset version was copied. Any other stored value makes a start
        // copy again, as the last step checks.
        assertEquals("22039", File(app.filesDir, "geoassets.ver").readText())

        // A second start finds the copies current and leaves them alone.
        geoip.writeText("kept")
        app.onCreate()
        assertEquals("kept", geoip.readText())

        // A stale marker makes the next start copy them again.
        File(app.filesDir, "geoassets.ver").writeText("1")
        app.onCreate()
        assertTrue(asset.contentEquals(geoip.readBytes()))
    }

    @Test
    fun launcherWithoutStoredSessionShowsLogin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // With no stored session the login screen shows. The default language is "fa", so the
            // Persian title is checked.
            compose.onNodeWithText("ورود به حساب").assertExists()
        }
    }
}
