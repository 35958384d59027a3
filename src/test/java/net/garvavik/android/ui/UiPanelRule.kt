package net.garvavik.android.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import net.garvavik.android.MainActivity
import net.garvavik.android.Prefs
import net.garvavik.android.core.VpnController
import net.garvavik.android.net.ApiClient
import net.garvavik.android.net.login
import net.garvavik.android.stub.PanelStandIn
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The panel stand-in wired into the app for one test, with the account "ana" on a 30-day plan and
 * English texts; the connection state is reset afterwards because VpnController outlives a test.
 */
class UiPanelRule : ExternalResource() {
    lateinit var panel: PanelStandIn

    override fun before() {
        panel = PanelStandIn().start()
        System.setProperty("garvavik.panel.bases", panel.baseUrl)
        panel.addAccount("ana", "secret")
        panel.activatePlan("ana", 30)
        Prefs.language = "en"
    }

    override fun after() {
        panel.stop()
        System.clearProperty("garvavik.panel.bases")
        VpnController.reset()
    }

    /** A stored session, as a sign-in before this launch left it. */
    fun signIn() = runBlocking { ApiClient.login("ana", "secret", null, null) }
}

internal fun ActivityScenario<MainActivity>.vm(): AppViewModel {
    var vm: AppViewModel? = null
    onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
    return vm!!
}

internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Runs the main looper until [done] holds; IO work runs on real threads meanwhile. */
internal fun pollMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
