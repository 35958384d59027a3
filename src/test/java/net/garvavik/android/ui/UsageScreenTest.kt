package net.garvavik.android.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import net.garvavik.android.DEAD_BASE
import net.garvavik.android.SignedInScreen
import net.garvavik.android.net.ApiClient
import net.garvavik.android.net.heartbeat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsageScreenTest : SignedInScreen() {
    @Test
    fun heartbeatUsageReachesChartAfterFailedLoadRetried() {
        // Two heartbeats today add up on the panel to 3.5 MB.
        runBlocking {
            // 3 MiB down, then 0.5 MiB up: 3,145,728 + 524,288 = 3,670,016 bytes, which is 3.5 MB.
            ApiClient.heartbeat(3L shl 20, 0)
            ApiClient.heartbeat(0, 1L shl 19)
        }
        // The panel is out of reach when the chart first loads: the error shows with a retry.
        stand.bases(DEAD_BASE)
        openFromSettings("Usage chart").use {
            waitFor("Couldn’t load usage.")
            stand.bases(panel.baseUrl)
            compose.onNodeWithText("Try again").performClick()
            // 14 days, oldest first: today's bar carries the total, the 13 days before it none.
            waitFor("3.5 MB")
            // Bars are labelled "MM-dd", the last five characters of today's UTC ISO date.
            compose.onNodeWithText(LocalDate.now(ZoneOffset.UTC).toString().takeLast(5)).assertExists()
            // The 13 other days each show "0 B".
            compose.onAllNodesWithText("0 B").assertCountEquals(13)
            compose.onNodeWithText("Couldn’t load usage.").assertDoesNotExist()
        }
    }
}
