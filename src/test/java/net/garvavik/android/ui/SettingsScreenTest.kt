package net.garvavik.android.ui

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import net.garvavik.android.MainActivity
import net.garvavik.android.Prefs
import net.garvavik.android.SignedInScreen
import net.garvavik.android.net.ApiClient
import net.garvavik.android.stub.PanelStandIn
import net.garvavik.android.vm
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings / account screen, reached signed in through the bottom nav, against the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest : SignedInScreen() {
    // Waits until the account, plans and storefront have come in, so the rows below stop moving.
    private fun openSettings() = ActivityScenario.launch(MainActivity::class.java).also {
        tap("Settings")
        listOf("GVANA", "Buy with crypto", "Renew your plan").forEach { t -> waitFor(t) }
    }

    /**
     * Waits up to 5 s for no node with this text, and fails the test after that.
     */
    private fun gone(t: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty()
    }

    // Waits for the node first: a button being busy shows another label. The nav bar and dialogs don't scroll.
    private fun tap(t: String) {
        waitFor(t)
        val n = compose.onNodeWithText(t)
        // performScrollTo throws for a node with no scrollable ancestor.
        if (hasAnyAncestor(hasScrollAction()).matches(n.fetchSemanticsNode())) n.performScrollTo()
        n.performClick()
    }

    /**
     * The field is found by its label or placeholder, then scrolled into view before typing.
     */
    private fun type(field: String, text: String) = compose.onNodeWithText(field).performScrollTo().performTextInput(text)

    // The rows carry no semantics of their own, so the switch is the one level with its label.
    private fun switchOf(label: String): SemanticsNodeInteraction {
        val l = compose.onNodeWithText(label).performScrollTo()
        return compose.onAllNodes(isToggleable()).filter(SemanticsMatcher("beside $label") {
            // A toggle counts as beside the label when the vertical centres differ by under 8 px,
            // e.g. 400 and 405.
            abs(it.boundsInRoot.center.y - l.fetchSemanticsNode().boundsInRoot.center.y) < 8f
        }).onFirst()
    }

    // Links the screen opened since the last call, waiting until there are [n], then for any more.
    // The screen opens them from an effect, which runs on the main looper.
    private fun openedUrls(n: Int): List<String> {
        val opened = mutableListOf<String>()
        // Drains the started-activity queue up to its first null, keeping only intents that carry
        // a URI.
        val fresh = { generateSequence { shadowOf(app).nextStartedActivity }.mapNotNull { it.dataString } }
        compose.waitUntil(5_000) {
            // Runs the pending effect that starts the activity.
            shadowOf(Looper.getMainLooper()).idle()
            opened += fresh()
            opened.size >= n
        }
        compose.waitForIdle()
        // Catches anything opened after the count was reached, so a link opened twice makes the
        // equality checks fail.
        return opened + fresh()
    }

    /**
     * Fails with a null error if nothing was copied.
     */
    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    private fun post(path: String, body: JSONObject): JSONObject {
        val c = URL(panel.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        // Reads the reply body; HttpURLConnection throws here for an error status.
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    @Test
    fun togglesAndDnsOutliveTheViewModelResetKeepsSessionLogoutShowsLogin() {
        openSettings().use {
            switchOf("Block ads & trackers").performClick()
            // Typed with surrounding spaces, so the trim is checked after the restart.
            type("Custom: 10.10.10.10 or https://…", " 9.9.9.9 ")
        }
        // A new activity brings a new view model; both values come back from Prefs, the DNS trimmed.
        openSettings().use {
            switchOf("Block ads & trackers").assertIsOn()
            compose.onNodeWithText("9.9.9.9").assertExists()
            tap("↺ Reset to defaults")
            tap("Reset")
            // Reset brings back the default language too, so the screen turns Persian.
            waitFor("خروج از حساب")
            switchOf("مسدودسازی تبلیغ و ردیاب").assertIsOff()
            compose.onNodeWithText("9.9.9.9").assertDoesNotExist()
            // Order: ad blocking, custom DNS, language, auto-reconnect.
            assertEquals(listOf(false, "", "fa", true), listOf(Prefs.adBlock, Prefs.customDns, Prefs.language, Prefs.autoReconnect))
            // Reset clears preferences only; the session stays.
            assertTrue(ApiClient.isLoggedIn())
            tap("خروج از حساب")
            waitFor("ورود به حساب")
            assertFalse(ApiClient.isLoggedIn())
        }
    }

    @Test
    fun redeemAsksForCaptchaAfterFailuresThenExtendsThePlan() {
        panel.captchaAfterFailures = 1
        panel.addRedeemCode("GIFT-30", 30)
        openSettings().use {
            type("XXXX-XXXX", "NOPE")
            tap("Redeem")
            waitFor("کد نامعتبر است.")
            // Past the panel's limit a captcha is wanted; the button holds until it is answered.
            tap("Redeem")
            waitFor("برای ادامه، کدِ تصویر را وارد کن.")
            waitFor(" = ?", substring = true)
            // The button stays disabled while the captcha is unanswered.
            compose.onNodeWithText("Redeem").assertIsNotEnabled()
            val q = compose.onNodeWithText(" = ?", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text]
            // Picks out both addends: "12 + 5 = ?" gives 12 and 5, typed as 17.
            val (x, y) = Regex("(\\d+) \\+ (\\d+)").find(q.first().text)!!.destructured
            type("Answer", "${x.toInt() + y.toInt()}")
            // Swaps the rejected code for a valid one in the same field.
            compose.onNodeWithText("NOPE").performTextReplacement("GIFT-30")
            tap("Redeem")
            waitFor("✓ 20", substring = true)
            // After a successful redeem the captcha field is gone.
            compose.onNodeWithText("Answer").assertDoesNotExist()
        }
    }

    @Test
    fun gatewayOpensThePayLinkOnceBalanceFallsShortAndRenewalIsSentAndCancelled() {
        openSettings().use { s ->
            // The gateway's unpaid invoice link is opened once, then consumed.
            tap("Buy with crypto")
            val paid = openedUrls(1)
            assertEquals(listOf("${panel.baseUrl}/pay/${panel.invoices().single().id}"), paid)
            // A top-up goes through the gateway as well: its unpaid link opens the same way.
            type("Top-up amount", "150000")
            tap("Top up wallet")
            val topup = openedUrls(1)
            // The top-up made a second invoice, the last in the panel's list.
            assertEquals(listOf("${panel.baseUrl}/pay/${panel.invoices().last().id}"), topup)
            // Nothing is paid here, so the wallet can't pay and the panel says so.
            compose.onNodeWithText("Wallet balance too low").assertExists()
            // The view model call reaches the panel, which refuses; friendlyError gives the text
            // shown for that code.
            s.vm().buyFromBalance(1)
            waitFor(friendlyError("insufficient_funds"))

            // Storefront renewal by card: the last four digits are taken from what is typed.
            tap("3 Months")
            tap("Copy")
            assertEquals("6037000000000000", clip())
            type("Last 4 digits of the paying card", "12ab34")
            tap("Send renewal request")
            waitFor("Your renewal request is being reviewed.")
            // Renewal status is kept per username on the panel.
            assertEquals("pending", panel.renewStatus("ana"))
            tap("Cancel / change plan")
            gone("Your renewal request is being reviewed.")
            assertEquals("cancelled", panel.renewStatus("ana"))
        }
    }

    @Test
    fun tvApproveSendsTheTypedCodeAndTheTvClaimsTheSession() {
        // The TV starts pairing first; its user_code is what gets approved.
        val tv = post("/api/pair/start", JSONObject())
        openSettings().use {
            type("TV code", "ZZZZZZ")
            tap("Approve & connect")
            waitFor("کد نامعتبر است.")
            // Typed in lower case: the TV shows it in upper case.
            type("TV code", tv.getString("user_code").lowercase())
            tap("Approve & connect")
            waitFor("✓ TV connected")
        }
        // The claim runs after the activity is closed, so the approval was stored on the panel.
        val claim = post("/api/pair/claim", JSONObject().put("device_code", tv.getString("device_code")))
        assertEquals(listOf("approved", "ana"), listOf(claim.getString("status"), claim.getString("username")))
    }

    @Test
    fun manualUpdateCheckReferralSupportAndLanguage() {
        openSettings().use {
            tap("Check for updates")
            // No release is set yet, so the check finds nothing newer.
            waitFor("You're up to date ✓")
            panel.release = PanelStandIn.Release(20600, "2.6.0", url = "${panel.baseUrl}/apk")
            tap("Check for updates")
            waitFor("Update available: 2.6.0")
            // The new result replaces the earlier status rather than adding to it.
            compose.onNodeWithText("You're up to date ✓").assertDoesNotExist()
            tap("📥 Download update")
            tap("💬 Open garvavik_support")
            // Both links open from effects in no fixed order, hence the set.
            assertEquals(setOf("${panel.baseUrl}/apk", "https://t.me/garvavik_support"), openedUrls(2).toSet())
            tap("Copy code")
            assertEquals("GVANA", clip())
            tap("فا")
            // The update notice is shown again in the new language, so the pending result survives
            // the switch.
            waitFor("نسخه جدید 2.6.0 موجود است")
            assertEquals("fa", Prefs.language)
        }
    }
}
