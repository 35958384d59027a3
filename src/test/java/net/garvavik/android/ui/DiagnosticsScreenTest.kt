/*
 * Drives the Diagnostics screen through the SignedInScreen helpers. The health check runs as soon
 * as the screen opens, and its rows are checked. A speed test with no tunnel finishes with no
 * result. A line written to DiagLog shows on screen, is sent to the panel with a typed note, and
 * is then cleared from both the screen and DiagLog.
 */
package net.garvavik.android.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import net.garvavik.android.Prefs
import net.garvavik.android.SignedInScreen
import net.garvavik.android.core.DiagLog
import net.garvavik.android.pollMain
import net.garvavik.android.vm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticsScreenTest : SignedInScreen() {
    @Test
    fun healthRunsOnOpenThenSpeedTestEndsEmptyAndLogIsSentAndCleared() {
        // The IPv6 probe goes to this machine, where nothing listens on 443.
        System.setProperty("garvavik.ipv6.probe", "::1")
        // Written before the screen opens, so it is already in the log view and in the body sent
        // later.
        DiagLog.log("marker 42")
        try {
            // The health-check button opens Diagnostics with the run already started.
            openFromSettings("🩺 Connection health check").use { scenario ->
                waitFor("2.5.4 (latest)")
                // Each label and each value is a separate text node, so each is asserted on its
                // own.
                listOf("Panel", "ok", "IPv6", "not available (v4-only ISP)", "Device clock", "in sync",
                    "Tunnel", "not_connected", "VPN conflict", "none detected")
                    .forEach { compose.onNodeWithText(it).assertExists() }

                // Offline there is no tunnel to measure through: the test ends with no result.
                compose.onNodeWithText("Download speed test").performScrollTo().performClick()
                val vm = scenario.vm()
                // The test ends without a tunnel, so speedMbps stays null and the button is
                // enabled again.
                pollMain { !vm.speedTesting }
                assertNull(vm.speedMbps)
                compose.onNodeWithText("Download speed test").assertIsEnabled()

                compose.onNodeWithText("marker 42", substring = true).assertExists()
                compose.onNode(hasSetTextAction()).performScrollTo().performTextInput(" drops on wifi ")
                compose.onNodeWithText("Send log to support").performScrollTo().performClick()
                waitFor("Log sent.")
                val sent = panel.supportLogs.single()
                assertEquals("drops on wifi", sent.getString("note"))
                assertTrue(sent.getString("body").contains("marker 42"))
                // The sent log is tied to the device through Prefs.deviceId.
                assertEquals(Prefs.deviceId, sent.getString("device_id"))

                compose.onNodeWithText("Clear").performScrollTo().performClick()
                compose.onNodeWithText("marker 42", substring = true).assertDoesNotExist()
                assertFalse(DiagLog.dump().contains("marker 42"))
            }
        } finally {
            // Cleared in finally, so the probe address doesn't leak into other tests in the same
            // JVM.
            System.clearProperty("garvavik.ipv6.probe")
        }
    }
}
