package net.garvavik.android.net

import kotlinx.coroutines.runBlocking
import net.garvavik.android.Prefs
import net.garvavik.android.data.ServerPublic
import net.garvavik.android.stub.PanelStandIn
import net.garvavik.android.ui.friendlyError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val panel = PanelStandIn().start()

    @Before
    fun setUp() {
        panel.addAccount("ana", "pw1")
        panel.activatePlan("ana", 30)
        System.setProperty(BASES, panel.baseUrl)
    }

    @After
    fun tearDown() {
        panel.stop()
        System.clearProperty(BASES)
    }

    private fun signIn() = runBlocking { ApiClient.login("ana", "pw1", null, null) }

    private fun apiError(call: suspend () -> Unit): ApiException =
        assertThrows(ApiException::class.java) { runBlocking { call() } }

    @Test
    fun signInStoresSessionAndLogoutClearsIt() {
        assertFalse(ApiClient.isLoggedIn())
        val user = signIn()
        assertEquals(listOf("ana", "active"), listOf(user.username, user.status))
        assertNotNull(Prefs.refreshToken)
        assertTrue(ApiClient.isLoggedIn())
        // The stored token is what the authed calls send.
        assertEquals("ana", runBlocking { ApiClient.getMe() }.username)

        ApiClient.logout()
        assertFalse(ApiClient.isLoggedIn())
        assertNull(Prefs.refreshToken)
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndTheCallRetried() {
        signIn()
        val oldAccess = Prefs.accessToken
        val oldRefresh = Prefs.refreshToken
        panel.expireAccessToken("ana")
        assertEquals("ana", runBlocking { ApiClient.getMe() }.username)
        assertEquals(1, panel.count("POST /api/auth/refresh"))
        assertEquals(2, panel.count("GET /api/me"))
        // Both new tokens are kept (the panel turns the refresh token over).
        assertNotEquals(oldAccess, Prefs.accessToken)
        assertNotEquals(oldRefresh, Prefs.refreshToken)

        // A refresh the panel refuses reaches the caller as its 401, with no second try.
        panel.expireAccessToken("ana")
        Prefs.refreshToken = oldRefresh
        assertEquals(401, apiError { ApiClient.getMe() }.status)
        assertEquals(2, panel.count("POST /api/auth/refresh"))
    }

    @Test
    fun unansweredBaseFallsOverToTheNext() {
        System.setProperty(BASES, "http://127.0.0.1:1," + panel.baseUrl)
        signIn()
        assertTrue(ApiClient.isLoggedIn())
        // The base that answered is remembered and tried first next time.
        assertEquals(panel.baseUrl, Prefs.getActiveBase())
        assertEquals(panel.baseUrl, ApiClient.panelBases().first())

        // With no base answering, the caller gets network_error.
        System.setProperty(BASES, "http://127.0.0.1:1")
        val e = apiError { ApiClient.getMe() }
        assertEquals(listOf("network_error", 0), listOf(e.message, e.status))
    }

    @Test
    fun panelErrorReachesCallerWithItsCode() {
        val e = apiError { ApiClient.login("ana", "wrong", null, null) }
        assertEquals(listOf("Invalid credentials", 401), listOf(e.message, e.status))
        assertEquals("نام کاربری یا رمز عبور اشتباه است.", friendlyError(e.message))
        assertFalse(ApiClient.isLoggedIn())
    }

    @Test
    fun serversAreParsedAndCachedAndAnEmptyListKeepsTheCache() {
        val id = panel.addServer("Frankfurt", "DE", "de", tier = "vip", isps = listOf("mci"))
        signIn()
        val expected = listOf(
            ServerPublic(id, "Frankfurt", "DE", "de", "127.0.0.1", panel.peerPort(id), 0, 20, "vip", listOf("mci"), "ok"),
        )
        assertEquals(expected, runBlocking { ApiClient.getServers() })
        // What the view model starts from on the next launch.
        assertEquals(expected, ApiClient.cachedServers())

        // A panel that lists no servers: the cached list is returned and stays cached.
        val bare = PanelStandIn().start()
        try {
            bare.addAccount("ana", "pw1")
            System.setProperty(BASES, bare.baseUrl)
            signIn()
            assertEquals(expected, runBlocking { ApiClient.getServers() })
            assertEquals(expected, ApiClient.cachedServers())
        } finally {
            bare.stop()
        }
    }

    private companion object {
        const val BASES = "garvavik.panel.bases"
    }
}
