package net.garvavik.android.net

import kotlinx.coroutines.runBlocking
import net.garvavik.android.DEAD_BASE
import net.garvavik.android.PanelRule
import net.garvavik.android.Prefs
import net.garvavik.android.data.ServerPublic
import net.garvavik.android.stub.PanelStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @get:Rule val stand = PanelRule()
    private val panel get() = stand.panel

    /**
     * Runs the suspending call and returns the ApiException it must throw. It fails if the call
     * returns.
     */
    private fun apiError(call: suspend () -> Unit): ApiException =
        assertThrows(ApiException::class.java) { runBlocking { call() } }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndTheCallRetried() {
        stand.signIn()
        val oldAccess = Prefs.accessToken
        val oldRefresh = Prefs.refreshToken
        panel.expireAccessToken("ana")
        assertEquals("ana", runBlocking { ApiClient.getMe() }.username)
        assertEquals(1, panel.count("POST /api/auth/refresh"))
        // Two calls to /api/me: the one rejected as expired and its single retry.
        assertEquals(2, panel.count("GET /api/me"))
        // Both new tokens are kept (the panel turns the refresh token over).
        assertNotEquals(oldAccess, Prefs.accessToken)
        assertNotEquals(oldRefresh, Prefs.refreshToken)

        // A refresh the panel refuses reaches the caller as its 401, with no second try.
        panel.expireAccessToken("ana")
        // The panel has already turned this token over, so it refuses the refresh.
        Prefs.refreshToken = oldRefresh
        assertEquals(401, apiError { ApiClient.getMe() }.status)
        // Exactly one more refresh attempt is made, and the call is not retried.
        assertEquals(2, panel.count("POST /api/auth/refresh"))
    }

    @Test
    fun unansweredBaseFallsOverToTheNext() {
        stand.bases(DEAD_BASE, panel.baseUrl)
        stand.signIn()
        assertTrue(ApiClient.isLoggedIn())
        // The base that answered is remembered and tried first next time.
        assertEquals(panel.baseUrl, Prefs.getActiveBase())
        assertEquals(panel.baseUrl, ApiClient.panelBases().first())

        // With no base answering, the caller gets network_error.
        stand.bases(DEAD_BASE)
        val e = apiError { ApiClient.getMe() }
        // Status 0: no base gave any HTTP answer.
        assertEquals(listOf("network_error", 0), listOf(e.message, e.status))
    }

    @Test
    fun serversAreParsedAndCachedAndAnEmptyListKeepsTheCache() {
        val id = panel.addServer("Frankfurt", "DE", "de", tier = "vip", isps = listOf("mci"))
        stand.signIn()
        val expected = listOf(
            ServerPublic(id, "Frankfurt", "DE", "de", "127.0.0.1", panel.peerPort(id), 0, 20, "vip", listOf("mci"), "ok"),
        )
        assertEquals(expected, runBlocking { ApiClient.getServers() })
        // What the view model starts from on the next launch.
        assertEquals(expected, ApiClient.cachedServers())

        // A panel that lists no servers: the cached list is returned and stays cached.
        val bare = PanelStandIn().start()
        try {
            bare.addAccount("ana", "secret")
            stand.bases(bare.baseUrl)
            stand.signIn()
            assertEquals(expected, runBlocking { ApiClient.getServers() })
            assertEquals(expected, ApiClient.cachedServers())
        } finally {
            bare.stop()
        }
    }
}
