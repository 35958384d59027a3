/*
 * Checks that settings changed through AppViewModel and Prefs outlive a rebinding of the store. It
 * also checks that resetSettings brings back the install values while the session tokens and the
 * device id stay.
 */
package net.garvavik.android

import androidx.test.core.app.ApplicationProvider
import net.garvavik.android.net.ApiClient
import net.garvavik.android.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    // Every value resetSettings restores.
    private fun resettable() = listOf(
        Prefs.autoConnectOnLaunch, Prefs.autoReconnect, Prefs.autoFailover, Prefs.failoverFallbackGlobal,
        Prefs.accentTheme, Prefs.adBlock, Prefs.ipv6, Prefs.customDns, Prefs.splitMode, Prefs.splitApps,
        Prefs.myIsps, Prefs.favorites, Prefs.theme, Prefs.language,
    )

    @Test
    fun settingsSurviveRestartAndResetRestoresInstallDefaultsKeepingSession() {
        // Taken before any change, so it holds what a fresh install starts with; Robolectric gives
        // each test new app data.
        val installDefaults = resettable()
        val deviceId = Prefs.deviceId
        Prefs.accessToken = "access"
        Prefs.refreshToken = "refresh"
        val vm = AppViewModel()
        vm.autoConnect = true
        vm.autoReconnect = false
        vm.autoFailover = false
        vm.failoverFallbackGlobal = false
        vm.selectAccent("teal")
        vm.adBlock = true
        vm.ipv6 = true
        Prefs.setCustomDns("9.9.9.9")
        Prefs.splitMode = "include"
        Prefs.splitApps = setOf("org.example.app")
        vm.toggleIsp("mci")
        vm.toggleFavorite(7)
        vm.selectTheme("light")
        vm.selectLanguage("en")
        val changed = resettable()
        // Each value must differ from its default, or the reset check below could pass without
        // resetSettings touching it.
        assertTrue(changed.indices.all { changed[it] != installDefaults[it] })

        // A restart binds the store again; a new view model shows what was written.
        Prefs.init(ApplicationProvider.getApplicationContext<App>())
        val again = AppViewModel()
        assertEquals(changed, resettable())
        // Favorites are kept as strings, so toggling server 7 stores "7".
        assertEquals(
            listOf("en", "light", "teal", setOf("7"), setOf("mci")),
            listOf(again.language, again.theme, again.accentTheme, again.favorites, again.myIsps),
        )
        assertEquals(deviceId, Prefs.deviceId)

        // Reset brings back the install defaults and leaves the session alone.
        again.resetSettings()
        assertEquals(installDefaults, resettable())
        assertEquals(listOf("fa", emptySet<String>()), listOf(again.language, again.favorites))
        // The tokens written at the start survive the reset, so the account stays signed in.
        assertTrue(ApiClient.isLoggedIn())
        assertEquals("refresh", Prefs.refreshToken)
    }
}
