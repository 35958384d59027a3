package net.garvavik.android

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import net.garvavik.android.core.VpnController
import net.garvavik.android.net.ApiClient
import net.garvavik.android.net.login
import net.garvavik.android.stub.PanelStandIn
import net.garvavik.android.ui.AppViewModel
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** A panel base on this machine where nothing listens: the panel out of reach. */
val DEAD_BASE = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

/**
 * The panel stand-in wired into the app for one test, with the account "ana" on a 30-day plan and
 * English texts; the connection state is reset afterwards because VpnController outlives a test.
 */
class PanelRule : ExternalResource() {
    lateinit var panel: PanelStandIn

    override fun before() {
        panel = PanelStandIn().start()
        bases(panel.baseUrl)
        panel.addAccount("ana", "secret")
        panel.activatePlan("ana", 30)
        Prefs.language = "en"
    }

    override fun after() {
        panel.stop()
        // Clearing the property keeps a later test from dialing a panel that is already stopped.
        System.clearProperty(BASES)
        VpnController.reset()
    }

    /** A stored session, as a sign-in before this launch left it. */
    fun signIn() = runBlocking { ApiClient.login("ana", "secret", null, null) }

    /** The panel bases the app tries, in order (read on every call). */
    fun bases(vararg urls: String) {
        System.setProperty(BASES, urls.joinToString(","))
    }

    private companion object {
        const val BASES = "garvavik.panel.bases"
    }
}

/** The screens reached signed in ("ana", PanelRule) from a launch of MainActivity. */
abstract class SignedInScreen {
    /**
     * An empty rule: each test launches MainActivity itself through ActivityScenario, and the rule
     * finds whatever that activity composes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val stand = PanelRule()
    protected val panel get() = stand.panel
    protected val app get() = ApplicationProvider.getApplicationContext<App>()

    @Before fun signIn() {
        stand.signIn()
    }

    /** Starts the app and taps Settings, then the row or button named [entry]. */
    protected fun openFromSettings(entry: String): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText(entry).performScrollTo().performClick()
        }

    protected fun waitFor(text: String, substring: Boolean = false) = compose.waitForText(text, substring)
}

internal fun ActivityScenario<MainActivity>.vm(): AppViewModel {
    var vm: AppViewModel? = null
    onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
    // onActivity runs its block before returning, so vm is already set here.
    return vm!!
}

/**
 * Passes once at least one node shows the text. It fails after 10 s.
 */
internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Runs the main looper until [done] holds; IO work runs on real threads meanwhile. */
internal fun pollMain(done: () -> Boolean) {
    // The limit is wall-clock time, not looper time. Passing 10 s throws
    // IllegalStateException("timed out").
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Idling runs the callbacks that IO threads posted to the main thread. The 10 ms sleep
        // gives those threads time to finish.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
