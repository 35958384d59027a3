/*
 * Signs in through the login form of a fresh MainActivity with no stored session. A correct
 * sign-in reaches Home with the account's servers in panel order. With captchaAfterFailures at 1,
 * a wrong password first shows only the credentials error. The next attempt, even with the right
 * password, must answer an addition captcha, read off the screen, before it lands on Home.
 */
package net.garvavik.android.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import net.garvavik.android.MainActivity
import net.garvavik.android.PanelRule
import net.garvavik.android.vm
import net.garvavik.android.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule val stand = PanelRule()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Requiring a click action keeps the match to the button, not other "Sign in" text.
     */
    private fun submit() = compose.onNode(hasText("Sign in") and hasClickAction()).performClick()

    @Test
    fun signingInLandsOnHomeWithTheAccountsServers() {
        stand.panel.addServer("Frankfurt 1", flag = "🇩🇪")
        stand.panel.addServer("Amsterdam 1", flag = "🇳🇱")
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            compose.onNode(hasText("Username") and hasSetTextAction()).performTextInput(" ana")
            compose.onNode(hasText("Password") and hasSetTextAction()).performTextInput("secret")
            // The username was typed with a leading space, yet the account line shows ana.
            submit()
            compose.waitForText("ana · Stand-in plan")
            compose.waitUntil(10_000) { sc.vm().servers.isNotEmpty() }
            // Servers come back in the order they were added on the panel.
            assertEquals(listOf("Frankfurt 1", "Amsterdam 1"), sc.vm().servers.map { it.name })
        }
    }

    @Test
    fun wrongPasswordShowsItsErrorAndAnsweredCaptchaSignsIn() {
        // One failed sign-in is enough for the panel to demand a captcha on the next attempt.
        stand.panel.captchaAfterFailures = 1
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNode(hasText("Username") and hasSetTextAction()).performTextInput("ana")
            compose.onNode(hasText("Password") and hasSetTextAction()).performTextInput("wrong")
            submit()
            // The app's default language is Persian, so the credentials error appears in Persian.
            compose.waitForText("نام کاربری یا رمز عبور اشتباه است.")
            // A plain wrong password asks for no captcha.
            assertTrue(compose.onAllNodesWithText("Answer").fetchSemanticsNodes().isEmpty())

            // After a failure the panel wants a captcha even for the right password.
            compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("secret")
            // The second field is the password; replacing its text clears "wrong" before the
            // retry.
            submit()
            // The panel now refuses without a captcha, and the app shows its prompt and the
            // question.
            compose.waitForText("برای ادامه، کدِ تصویر را وارد کن.")
            compose.waitForText(" = ?", substring = true)
            val question = compose.onNodeWithText(" = ?", substring = true).fetchSemanticsNode()
                .config[SemanticsProperties.Text].first().text
            // Example: "3 + 4 = ?" cuts to "3 + 4", splits into 3 and 4, and sums to 7.
            val answer = question.substringBefore(" =").split(" + ").sumOf { it.trim().toInt() }
            compose.onNode(hasText("Answer") and hasSetTextAction()).performTextInput("$answer")
            submit()
            // A correct answer with the right password completes the sign-in.
            compose.waitForText("ana · Stand-in plan")
        }
    }
}
