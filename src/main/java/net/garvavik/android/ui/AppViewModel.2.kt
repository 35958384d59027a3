package net.garvavik.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import net.garvavik.android.Prefs
import net.garvavik.android.data.MeResponse
import net.garvavik.android.data.UsagePoint
import net.garvavik.android.net.ApiClient

class AppViewModel : ViewModel() {
    var antiCensorMode: String
        get() = Prefs.antiCensorMode
        set(v) { Prefs.antiCensorMode = v }

    var adBlock: Boolean
        get() = Prefs.adBlock
        set(v) { Prefs.adBlock = v }

    var ipv6: Boolean
        get() = Prefs.ipv6
        set(v) { Prefs.ipv6 = v }

    /** Whether the proxy is shared with other devices on the LAN. */
    var shareProxy by mutableStateOf(Prefs.shareProxy)
        private set

    /**
     * Prefs is written first and then the state field, so the stored value and the UI stay in
     * sync.
     */
    fun toggleShareProxy(on: Boolean) { Prefs.shareProxy = on; shareProxy = on }

    /** This device's site-local IPv4 address, or "" when none is found. */
    fun lanIp(): String = try {
        // Any exception from interface enumeration gives the same "" result as finding no address.
        java.net.NetworkInterface.getNetworkInterfaces().toList()
            // Skip tun interfaces (the VPN's own), so other devices don't get a tunnel IP.
            .filter { it.isUp && !it.isLoopback && !it.name.startsWith("tun") }
            // Wi-Fi interfaces first.
            .sortedByDescending { it.name.startsWith("wlan") }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<java.net.Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }?.hostAddress ?: ""
    } catch (e: Exception) {
        ""
    }

    var language by mutableStateOf(Prefs.language)
        private set

    fun selectLanguage(v: String) {
        Prefs.language = v
        language = v
    }

    var theme by mutableStateOf(Prefs.theme)
        private set

    fun selectTheme(v: String) {
        Prefs.theme = v
        theme = v
        // Apply the new palette live.
        ThemeState.apply(v)
    }

    /** Accent colour name or hex value. */
    var accentTheme by mutableStateOf(Prefs.accentTheme)
        private set

    fun selectAccent(v: String) {
        // This is set before the accent is stored, so that applyResellerAccent returns early from
        // now on.
        Prefs.accentUserSet = true  // user chose one — reseller brand must stop overriding
        Prefs.accentTheme = v
        accentTheme = v
        ThemeState.applyAccent(v)
    }

    /** Follows the reseller's brand accent for reseller-managed accounts.
     *  Never overrides a colour the user picked themselves. */
    private fun applyResellerAccent(m: MeResponse) {
        // Once the user has picked an accent in selectAccent, this stays true, so later profile
        // loads never replace their choice.
        if (Prefs.accentUserSet) return
        val brand = m.brandAccent
        // Only reseller-managed accounts with a non-blank brand colour override the accent. The
        // equality check skips reapplying a colour that is already active.
        if (!m.resellerManaged || brand.isBlank() || brand == accentTheme) return
        accentTheme = brand
        // A value starting with "#" is treated as a hex colour. Anything else is passed on as an
        // accent name.
        if (brand.startsWith("#")) ThemeState.applyHexAccent(brand)
        else ThemeState.applyAccent(brand)
    }

    /** Reset app preferences to their defaults; the login is left alone. */
    fun resetSettings() {
        net.garvavik.android.Prefs.autoConnectOnLaunch = false
        net.garvavik.android.Prefs.autoReconnect = true
        net.garvavik.android.Prefs.autoFailover = true
        net.garvavik.android.Prefs.failoverFallbackGlobal = true
        // Going through selectAccent also marks the accent as user-set, so after a reset the
        // reseller brand no longer applies.
        selectAccent("violet")
        net.garvavik.android.Prefs.adBlock = false
        net.garvavik.android.Prefs.ipv6 = false
        net.garvavik.android.Prefs.customDns = ""
        net.garvavik.android.Prefs.splitMode = "off"
        net.garvavik.android.Prefs.splitApps = emptySet()
        net.garvavik.android.Prefs.myIsps = emptySet()
        // The Compose state field is cleared along with the stored preference, so the screen
        // updates without a reload.
        myIsps = emptySet()
        net.garvavik.android.Prefs.favorites = emptySet()
        favorites = emptySet()
        selectTheme("dark")
        selectLanguage("fa")
    }

    /** Daily traffic history for the usage chart. */
    var usage by mutableStateOf<List<UsagePoint>>(emptyList())
        private set
    var usageLoading by mutableStateOf(false)
        private set
    /** True when the last [loadUsage] call failed. */
    var usageError by mutableStateOf(false)
        private set

    fun loadUsage() {
        viewModelScope.launch {
            usageLoading = true
            usageError = false
            // The chart asks for 14 days of history. On failure the previous usage list is kept,
            // and only the error flag changes.
            runCatching { ApiClient.getUsage(14) }
                .onSuccess { usage = it }
                .onFailure { usageError = true }
            // This runs on both success and failure, because runCatching catches the exception.
            usageLoading = false
        }
    }

    // ---- Captcha

    /** SVG markup for the captcha image. */
    var loginCaptchaSvg by mutableStateOf<String?>(null)
        private set
    /** Captcha question text; null when the server sends a blank one. */
    var loginCaptchaQuestion by mutableStateOf<String?>(null)
        private set
    private var loginCaptchaToken: String? = null

    private suspend fun refreshLoginCaptcha() {
        // If fetching the captcha fails, the old token, image and question stay as they are.
        runCatching { ApiClient.getCaptcha() }.onSuccess { (token, svg, question) ->
            loginCaptchaToken = token
            loginCaptchaSvg = svg
            loginCaptchaQuestion = question.takeIf { it.isNotBlank() }
        }
    }

    fun login(username: String, password: String, captchaAnswer: String? = null) {
        // This guard drops taps while a login is running. The flag is set inside the coroutine, so
        // two calls in the same frame can both get past it.
        if (loginBusy) return
        viewModelScope.launch {
            loginBusy = true
            loginError = null
            try {
                ApiClient.login(
                    username.trim(), password,
                    captchaToken = loginCaptchaToken,
                    captchaAnswer = captchaAnswer,
                )
                loggedIn = true
                // The captcha state is cleared on success so the next login starts without a
                // challenge.
                loginCaptchaSvg = null
                loginCaptchaToken = null
                loginCaptchaQuestion = null
            } catch (it: Exception) {
                // Only an ApiException message is used as the error code. Any other failure is
                // reported as "network_error".
                val code = (it as? net.garvavik.android.net.ApiException)?.message ?: "network_error"
                loginError = code
                // Fetch a fresh captcha when one is required or already shown.
                if (code == "captcha_required" || loginCaptchaSvg != null) refreshLoginCaptcha()
            } finally {
                loginBusy = false
            }
        }
    }

    // ---- Pair code
    var pairCode by mutableStateOf<String?>(null)
        private set
    var pairError by mutableStateOf<String?>(null)
        private set

    companion object
}
