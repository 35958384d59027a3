package net.garvavik.android.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.garvavik.android.App
import net.garvavik.android.MainActivity
import org.junit.Before
import org.junit.Rule

/** The screens opened from Settings, each reached as the signed-in user ("ana", UiPanelRule) would. */
abstract class SignedInScreen {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule internal val stand = UiPanelRule()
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
