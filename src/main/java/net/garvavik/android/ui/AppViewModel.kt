package net.garvavik.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Duration
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import net.garvavik.android.App
import net.garvavik.android.Prefs
import net.garvavik.android.core.ConnState
import net.garvavik.android.core.ConnStatus
import net.garvavik.android.core.VpnController
import net.garvavik.android.core.XrayConfig
import net.garvavik.android.data.Announcement
import net.garvavik.android.data.ConnectInfo
import net.garvavik.android.data.MeResponse
import net.garvavik.android.data.PlanPublic
import net.garvavik.android.data.ServerPublic
import net.garvavik.android.data.Storefront
import net.garvavik.android.data.Ticket
import net.garvavik.android.data.UsagePoint
import net.garvavik.android.data.WalletInfo
import net.garvavik.android.data.countryFromFlag
import net.garvavik.android.data.isoCode
import net.garvavik.android.net.ApiClient
import net.garvavik.android.net.ApiException
import net.garvavik.android.net.DiagResult
import net.garvavik.android.net.Diagnostics
import net.garvavik.android.net.ExitIp
import net.garvavik.android.net.SpeedTest
import net.garvavik.android.net.cancelRenewRequest
import net.garvavik.android.net.connect
import net.garvavik.android.net.createRenewRequest
import net.garvavik.android.net.createTicket
import net.garvavik.android.net.getAnnouncements
import net.garvavik.android.net.getAppVersion
import net.garvavik.android.net.getCaptcha
import net.garvavik.android.net.getMe
import net.garvavik.android.net.getPlans
import net.garvavik.android.net.getServers
import net.garvavik.android.net.getStorefront
import net.garvavik.android.net.getTicket
import net.garvavik.android.net.getTickets
import net.garvavik.android.net.getUsage
import net.garvavik.android.net.getWallet
import net.garvavik.android.net.login
import net.garvavik.android.net.pairApprove
import net.garvavik.android.net.pairClaim
import net.garvavik.android.net.pairStart
import net.garvavik.android.net.purchaseFromBalance
import net.garvavik.android.net.purchaseViaGateway
import net.garvavik.android.net.redeem
import net.garvavik.android.net.replyTicket
import net.garvavik.android.net.requestLocation
import net.garvavik.android.net.submitSupportLog
import net.garvavik.android.net.topup

class AppViewModel : ViewModel() {
    private var capJob: Job? = null
    private var connectJob: Job? = null
    private var loginCaptchaToken: String? = null
    private var measureJob: Job? = null
    private var pairJob: Job? = null
    /**
     * Time in epoch milliseconds of the last latency measurement; 0 makes the cached pings count
     * as expired.
     */
    private var pingsAt: Long = 0L
    /**
     * Network signature at the time of that measurement, compared against currentNetworkSig() to
     * detect a network change.
     */
    private var pingsNet: String? = null
    private var redeemCaptchaToken: String? = null

    /**
     * Seeded from the stored session so a logged-in user skips the login screen on start.
     */
    private val loggedInState = mutableStateOf(ApiClient.isLoggedIn())
    var loggedIn: Boolean
        get() = loggedInState.value
        private set(value) { loggedInState.value = value }
    // The flows below call setters as well as assigning; both reach the same state. A setter
    // beside a property with its own private setter takes another JVM name, or the two clash.
    @JvmName("updateLoggedIn") private fun setLoggedIn(v: Boolean) { loggedInState.value = v }

    private val loginBusyState = mutableStateOf(false)
    var loginBusy: Boolean
        get() = loginBusyState.value
        private set(value) { loginBusyState.value = value }

    private val loginErrorState = mutableStateOf<String?>(null)
    var loginError: String?
        get() = loginErrorState.value
        private set(value) { loginErrorState.value = value }

    private val meState = mutableStateOf<MeResponse?>(null)
    var me: MeResponse?
        get() = meState.value
        private set(value) { meState.value = value }
    @JvmName("updateMe") private fun setMe(v: MeResponse?) { meState.value = v }

    /**
     * Starts from the cached server list so the UI has entries before the first network refresh.
     */
    private val serversState = mutableStateOf<List<ServerPublic>>(ApiClient.cachedServers())
    var servers: List<ServerPublic>
        get() = serversState.value
        private set(value) { serversState.value = value }
    @JvmName("updateServers") private fun setServers(v: List<ServerPublic>) { serversState.value = v }

    // Selected server id, or AUTO_ID for auto-select
    private val _selected = mutableStateOf<Int?>(null)
    /**
     * AUTO_ID (-1) and LOC_AUTO_ID (-2) are negative so they cannot clash with real server ids;
     * choosing any id other than LOC_AUTO_ID drops the chosen country.
     */
    var selected: Int?
        get() = _selected.value
        set(value) { _selected.value = value; if (value != LOC_AUTO_ID) _locationAuto.value = null }
    // Goes through the setter above, so the chosen country is dropped just as on assignment.
    @JvmName("updateSelected") private fun setSelected(v: Int?) { selected = v }

    // Country ISO of the chosen country (e.g. "de"), valid when selected == LOC_AUTO_ID
    private val _locationAuto = mutableStateOf<String?>(null)
    val locationAuto: String? get() = _locationAuto.value

    /** Select a country for auto-pick */
    fun selectLocationAuto(loc: String) {
        _locationAuto.value = loc
        // The order matters: _locationAuto is written first and the setter leaves it alone for
        // LOC_AUTO_ID; assigning selected first and then the country would also work, but any
        // other id would wipe it.
        selected = LOC_AUTO_ID          // setter clears _locationAuto only when != LOC_AUTO_ID
    }

    /**
     * Requires both the marker id and a country, so LOC_AUTO_ID with no country is not treated as
     * location auto-pick.
     */
    val isLocationAuto: Boolean get() = selected == LOC_AUTO_ID && _locationAuto.value != null

    private val homeLoadingState = mutableStateOf(true)
    var homeLoading: Boolean
        get() = homeLoadingState.value
        private set(value) { homeLoadingState.value = value }
    @JvmName("updateHomeLoading") private fun setHomeLoading(v: Boolean) { homeLoadingState.value = v }

    private val homeErrorState = mutableStateOf<String?>(null)
    var homeError: String?
        get() = homeErrorState.value
        private set(value) { homeErrorState.value = value }

    /**
     * Latency in milliseconds keyed by server id; an empty map means nothing has been measured
     * yet, and a null value a server whose measurement failed.
     */
    private val pingsState = mutableStateOf<Map<Int, Int?>>(emptyMap())
    var pings: Map<Int, Int?>
        get() = pingsState.value
        set(value) { pingsState.value = value }

    private val pingingState = mutableStateOf(false)
    var pinging: Boolean
        get() = pingingState.value
        set(value) { pingingState.value = value }

    // Auto-connect countdown (seconds remaining) — 0 means not counting
    private val autoCountdownState = mutableStateOf(0)
    var autoCountdown: Int
        get() = autoCountdownState.value
        private set(value) { autoCountdownState.value = value }
    @JvmName("updateAutoCountdown") private fun setAutoCountdown(v: Int) { autoCountdownState.value = v }
    // Set once Home has started the launch auto-connect; the model lives as long as the activity,
    // so Home reappearing after another tab doesn't start it again.
    internal var launchAutoConnectDone = false

    // True while resolving auto-server ranking
    private val isResolvingState = mutableStateOf(false)
    var isResolving: Boolean
        get() = isResolvingState.value
        private set(value) { isResolvingState.value = value }
    @JvmName("updateResolving") private fun setResolving(v: Boolean) { isResolvingState.value = v }

    private val announcementsState = mutableStateOf<List<Announcement>>(emptyList())
    var announcements: List<Announcement>
        get() = announcementsState.value
        private set(value) { announcementsState.value = value }

    // Update check: set only when the server has a newer versionCode than this build
    private val updateInfoState = mutableStateOf<net.garvavik.android.data.AppVersion?>(null)
    var updateInfo: net.garvavik.android.data.AppVersion?
        get() = updateInfoState.value
        private set(value) { updateInfoState.value = value }

    private val updateCheckingState = mutableStateOf(false)
    var updateChecking: Boolean
        get() = updateCheckingState.value
        private set(value) { updateCheckingState.value = value }

    private val updateUpToDateState = mutableStateOf(false)
    var updateUpToDate: Boolean
        get() = updateUpToDateState.value
        private set(value) { updateUpToDateState.value = value }

    /** Identity of the currently active network so a change (e.g. Wi-Fi→cellular) is
     *  detected and latencies are re-measured for this path instead of reusing the old ones. */
    private fun currentNetworkSig(): String = try {
        val cm = App.instance.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
            as android.net.ConnectivityManager
        // With no active network the result is "none" and any lookup failure gives "?", so both
        // compare unequal to a real handle and force a re-measure.
        cm.activeNetwork?.networkHandle?.toString() ?: "none"
    } catch (e: Throwable) { "?" }

    /** Saved latencies are unusable on a different network or past their TTL → re-measure.
     *  Also forces re-measurement whenever there are no cached pings (e.g. restart). */
    private fun pingsStaleOrMoved(): Boolean =
        pings.isEmpty() || System.currentTimeMillis() - pingsAt > PINGS_TTL_MS ||
            pingsNet != currentNetworkSig()

    /** Local build as versionCode (semver→code) */
    private fun localUpdateCode(): Int {
        // The build string is parsed part by part; a missing or non-numeric part counts as 0, so
        // "2.5" reads as 2.5.0.
        fun comp(i: Int): Int = "2.5.4".split(".").getOrNull(i)?.toIntOrNull() ?: 0
        // Each part gets two decimal digits, e.g. 2.5.4 → 2*10000 + 5*100 + 4 = 20504; a minor or
        // patch part of 100 or more would spill into the next part.
        return comp(0) * 10000 + comp(1) * 100 + comp(2)
    }

    /** manual=false — only sets [updateInfo] when there's an update; manual=true — also 'you have the latest' via [updateUpToDate] */
    fun checkUpdate(manual: Boolean = false) {
        // A check already running makes further calls no-ops, so taps cannot launch overlapping
        // requests.
        if (updateChecking) return
        viewModelScope.launch {
            updateChecking = true
            // Cleared before the request so a stale "latest version" message is not shown while
            // this check is in flight or after it fails.
            updateUpToDate = false
            try {
                val v = ApiClient.getAppVersion()
                // Only a strictly greater code is offered as an update; an equal or lower server
                // code counts as up to date, which is only reported on a manual check.
                if (v.versionCode > localUpdateCode()) updateInfo = v
                else if (manual) updateUpToDate = true
            } catch (_: Exception) {}        // fail silently
            finally { updateChecking = false }
        }
    }

    /** Clear the pending update */
    fun dismissUpdate() { updateInfo = null }

    /** Hide the 'you have the latest version' message */
    fun clearUpToDate() { updateUpToDate = false }

    // Settings — toggles persisted via Prefs
    var autoConnect: Boolean
        get() = Prefs.autoConnectOnLaunch
        set(v) { Prefs.autoConnectOnLaunch = v }

    var autoReconnect: Boolean
        get() = Prefs.autoReconnect
        set(v) { Prefs.autoReconnect = v }

    var autoFailover: Boolean
        get() = Prefs.autoFailover
        set(v) { Prefs.autoFailover = v }

    var failoverFallbackGlobal: Boolean
        get() = Prefs.failoverFallbackGlobal
        set(v) { Prefs.failoverFallbackGlobal = v }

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
            .sortedWith(AppViewModelLanIpComparator())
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
        net.garvavik.android.Prefs.setCustomDns("")
        net.garvavik.android.Prefs.splitMode = "off"
        net.garvavik.android.Prefs.splitApps = emptySet()
        net.garvavik.android.Prefs.myIsps = emptySet()
        // The Compose state field is cleared along with the stored preference, so the screen
        // updates without a reload.
        setMyIsps(emptySet())
        net.garvavik.android.Prefs.favorites = emptySet()
        setFavorites(emptySet())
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
    private val pairCodeState = mutableStateOf<String?>(null)
    val pairCode: String? get() = pairCodeState.value
    private fun setPairCode(v: String?) { pairCodeState.value = v }
    private val pairErrorState = mutableStateOf<String?>(null)
    val pairError: String? get() = pairErrorState.value
    private fun setPairError(v: String?) { pairErrorState.value = v }

    /**
     * Starts a TV pairing session. No-op if a pairing poll is already running. Polls every 3 s,
     * up to 100 times. On success the logged-in state flips true. On timeout or a 404 from the
     * claim, [pairError] becomes "expired"; on any other failure it becomes the [ApiException]
     * message, or "network_error".
     */
    fun startTvPairing() {
        // Prevent double-starts while composing/recomposing Login.
        if (pairJob?.isActive == true) return
        // Clears the error from an earlier attempt so the UI does not show it during the new
        // session.
        setPairError(null)
        pairJob = viewModelScope.launch {
            try {
                val (displayCode, ticket) = ApiClient.pairStart()
                setPairCode(displayCode)
                // 100 polls at 3 s each give the user about 300 s (five minutes) to claim the code
                // before it is reported as "expired".
                repeat(100) {
                    delay(3000L)
                    // Wrapping the claim keeps a single failed poll from reaching the outer catch,
                    // which would end the whole pairing.
                    val result = runCatching {
                        ApiClient.pairClaim(ticket)
                    }
                    result.exceptionOrNull()?.let { err ->
                        // 404 means the pairing code is gone: stop with "expired". Other errors
                        // keep polling.
                        if (err is ApiException && err.status == 404) {
                            setPairError("expired")
                            setPairCode(null)
                            return@launch
                        }
                    }
                    // A claim that returns no user and no error means the code is not claimed yet,
                    // so the loop waits and polls again.
                    val user = result.getOrNull()
                    if (user != null) {
                        setPairCode(null)   // claimed, clear display code
                        setLoggedIn(true)
                        return@launch
                    }
                }
                // Reached only when all 100 polls ran without a claim or a 404.
                setPairError("expired")
                setPairCode(null)
            } catch (e: Exception) {
                // Failure outside the claim poll (e.g. starting the pairing).
                setPairError((e as? ApiException)?.message ?: "network_error")
                setPairCode(null)
            }
        }
    }

    /**
     * Cancels an in-progress pairing and clears display state so the UI resets.
     */
    fun cancelTvPairing() {
        pairJob?.cancel()
        // Dropping the reference lets the next start launch a fresh job.
        pairJob = null
        setPairCode(null)
        setPairError(null)
    }

    // ---------------------------------------------------------------------------------------------
    // TV approve flow: redeems a pairing code directly through the API.

    private val approveBusyState = mutableStateOf(false)
    val approveBusy: Boolean get() = approveBusyState.value
    private fun setApproveBusy(v: Boolean) { approveBusyState.value = v }

    /** "ok" on success, the `ApiException.message` (or "network_error") on failure, else null. */
    private val approveResultState = mutableStateOf<String?>(null)
    val approveResult: String? get() = approveResultState.value
    private fun setApproveResult(v: String?) { approveResultState.value = v }

    fun approveTv(code: String) {
        // Ignores taps while a request is in flight and skips blank codes without calling the API.
        if (approveBusy || code.isBlank()) return
        viewModelScope.launch {
            setApproveBusy(true); setApproveResult(null)
            try {
                ApiClient.pairApprove(code)
                setApproveResult("ok")
            } catch (e: Exception) {
                setApproveResult((e as? ApiException)?.message ?: "network_error")
            } finally {
                // Runs on success, failure and cancellation, so the busy flag never stays set.
                setApproveBusy(false)
            }
        }
    }

    fun clearApproveResult() { setApproveResult(null) }

    // ---------------------------------------------------------------------------------------------

    fun logout() {
        ApiClient.logout()
        setLoggedIn(false)
        // Wipe all signed-in state.
        setMe(null)
        setServers(emptyList())
        // Also drop the cached server list.
        Prefs.serversCache = null
        setSelected(null)
        // The next sign-in starts from the loading state instead of showing the previous account's
        // screen.
        setHomeLoading(true)
        VpnController.reset()
    }

    fun loadHome() {
        viewModelScope.launch {
            homeLoading = true
            homeError = null
            try {
                // Both calls finish before any state is assigned, so a failure in either leaves
                // the previous account and server list in place.
                val response = ApiClient.getMe()
                val list = ApiClient.getServers()
                me = response
                applyResellerAccent(response)
                // An empty server list leaves the previous list and selection untouched.
                if (list.isNotEmpty()) {
                    servers = list
                    // A server is only "live" while the tunnel is connected or connecting.
                    val state = VpnController.state.value
                    val liveServerId = state.serverId?.takeIf {
                        state.status == ConnStatus.CONNECTED || state.status == ConnStatus.CONNECTING
                    }
                    // Prefer the live server if it is still listed; otherwise keep a manual
                    // pick that still exists, falling back to -1.
                    selected = if (liveServerId != null && list.any { it.id == liveServerId }) {
                        liveServerId
                    } else if (selected != -1 && !isLocationAuto) {
                        if (list.any { it.id == selected }) selected else -1
                    } else {
                        // In auto mode, or with no pick (-1), the current selection is kept as is.
                        selected
                    }
                }
                // An announcements failure does not set homeError; it just yields an empty list.
                announcements = runCatching { ApiClient.getAnnouncements() }.getOrDefault(emptyList())
            } catch (e: Exception) {
                // Only ApiException messages are shown; any other error becomes the
                // "network_error" key.
                homeError = (e as? ApiException)?.message ?: "network_error"
            } finally {
                // Runs on success and failure, so the loading flag never stays set.
                homeLoading = false
            }
        }
    }

    // Background refresh of account, servers and announcements; failures are ignored.
    fun silentRefresh() {
        viewModelScope.launch {
            runCatching {
                val response = ApiClient.getMe()
                val list = ApiClient.getServers()
                me = response
                applyResellerAccent(response)
                if (list.isNotEmpty()) {
                    servers = list
                    // Unlike loadHome, this ignores the live server and auto mode and only clears
                    // a pick that vanished from the list.
                    if (selected != -1 && list.none { it.id == selected }) {
                        selected = -1
                    }
                }
                // On failure the previous announcements are kept rather than cleared.
                announcements = runCatching { ApiClient.getAnnouncements() }.getOrDefault(announcements)
            }
        }
    }

    private val redeemBusyState = mutableStateOf(false)
    val redeemBusy: Boolean get() = redeemBusyState.value
    private fun setRedeemBusy(v: Boolean) { redeemBusyState.value = v }
    // Result and error are also assigned by clearRedeem, so they keep a private setter too.
    private val redeemResultState = mutableStateOf<String?>(null)
    var redeemResult by redeemResultState
        private set
    @JvmName("updateRedeemResult") private fun setRedeemResult(v: String?) { redeemResultState.value = v }
    private val redeemErrorState = mutableStateOf<String?>(null)
    var redeemError by redeemErrorState
        private set
    @JvmName("updateRedeemError") private fun setRedeemError(v: String?) { redeemErrorState.value = v }
    // Captcha challenge for the redeem flow.
    private val redeemCaptchaSvgState = mutableStateOf<String?>(null)
    val redeemCaptchaSvg: String? get() = redeemCaptchaSvgState.value
    private fun setRedeemCaptchaSvg(v: String?) { redeemCaptchaSvgState.value = v }
    private val redeemCaptchaQuestionState = mutableStateOf<String?>(null)
    val redeemCaptchaQuestion: String? get() = redeemCaptchaQuestionState.value
    private fun setRedeemCaptchaQuestion(v: String?) { redeemCaptchaQuestionState.value = v }

    // Reset the transient result/error fields.
    fun clearRedeem() {
        redeemResult = null
        redeemError = null
    }

    fun redeem(code: String, captchaAnswer: String?) {
        // Ignored while a redeem is running or when the code is blank, so only one request is in
        // flight.
        if (redeemBusy || code.isBlank()) return
        viewModelScope.launch {
            setRedeemBusy(true); setRedeemResult(null); setRedeemError(null)
            try {
                // The captcha token is sent as held from the last failed attempt; it is null until
                // a failure has fetched a captcha.
                val newExp = ApiClient.redeem(code, redeemCaptchaToken, captchaAnswer)
                setRedeemResult(newExp)
                // A successful redeem clears the captcha state so the next attempt starts without
                // one.
                setRedeemCaptchaSvg(null); redeemCaptchaToken = null; setRedeemCaptchaQuestion(null)
                // A failed profile refresh keeps the current value rather than failing the redeem
                // that already succeeded.
                setMe(runCatching { ApiClient.getMe() }.getOrElse { me })
            } catch (e: Exception) {
                // Non-API failures are reported under the single code "network_error".
                val msg = (e as? ApiException)?.message ?: "network_error"
                setRedeemError(msg)
                // Show a captcha if the server wants one or we already have one up.
                if (msg == "captcha_required" || redeemCaptchaSvg != null) {
                    // A fresh captcha is fetched after every failure while one is shown, since the
                    // old token has been spent; a blank question is stored as null.
                    runCatching { ApiClient.getCaptcha() }.onSuccess { (t, s, q) ->
                        redeemCaptchaToken = t; setRedeemCaptchaSvg(s); setRedeemCaptchaQuestion(q.takeIf { it.isNotBlank() })
                    }
                }
            } finally { setRedeemBusy(false) }
        }
    }

    var supportBusy by mutableStateOf(false)
        private set
    /** After a log is sent: "ok", or the error code. */
    var supportResult by mutableStateOf<String?>(null)
        private set
    fun clearSupport() { supportResult = null }

    fun sendSupportLog(note: String, body: String) {
        if (supportBusy) return
        viewModelScope.launch {
            supportBusy = true; supportResult = null
            try {
                val deviceId = Prefs.deviceId
                ApiClient.submitSupportLog("android", "2.5.4", deviceId, note.trim(), body)
                supportResult = "ok"
            } catch (e: Exception) {
                supportResult = (e as? ApiException)?.message ?: "network_error"
            } finally { supportBusy = false }
        }
    }

    // ---- Tickets ----
    var tickets by mutableStateOf<List<Ticket>?>(null)
        private set
    var ticketsLoading by mutableStateOf(false)
        private set
    var ticketCurrent by mutableStateOf<Ticket?>(null)
    var ticketBusy by mutableStateOf(false)
        private set
    var ticketError by mutableStateOf<String?>(null)
        private set

    fun loadTickets() {
        viewModelScope.launch {
            ticketsLoading = true
            // A failed load leaves the previous list in place, or null if none was ever loaded.
            try { tickets = ApiClient.getTickets() } catch (_: Exception) {} finally { ticketsLoading = false }
        }
    }

    fun openTicket(id: Int) {
        viewModelScope.launch {
            ticketBusy = true; ticketError = null
            try { ticketCurrent = ApiClient.getTicket(id) }
            catch (e: Exception) { ticketError = (e as? ApiException)?.message ?: "network_error" }
            finally { ticketBusy = false }
        }
    }
    /**
     * Clears the error as well so a reopened view does not show a stale message.
     */
    fun closeTicketView() { ticketCurrent = null; ticketError = null }

    // --- wallet & purchases ---
    var wallet by mutableStateOf<WalletInfo?>(null)
        private set
    var walletLoading by mutableStateOf(false)
        private set
    var plans by mutableStateOf<List<PlanPublic>>(emptyList())
        private set
    var purchaseBusy by mutableStateOf(false)
        private set
    var purchaseResult by mutableStateOf<String?>(null)
        private set
    var purchaseError by mutableStateOf<String?>(null)
        private set
    /** Payment URL waiting to be opened; cleared by consumePayUrl(). */
    var pendingPayUrl by mutableStateOf<String?>(null)
        private set

    fun clearPurchase() { purchaseResult = null; purchaseError = null }
    fun consumePayUrl() { pendingPayUrl = null }

    fun refreshWallet() {
        viewModelScope.launch {
            walletLoading = true
            try {
                // If the wallet fetch throws, the plans are not fetched and the previous wallet
                // stays in place.
                wallet = ApiClient.getWallet()
                // Keep the previous plan list if it can't be fetched
                plans = runCatching { ApiClient.getPlans() }.getOrElse { plans }
            } catch (_: Exception) {
            } finally { walletLoading = false }
        }
    }

    // --- tickets / support ---
    fun newTicket(subject: String, body: String) {
        // A call made while another ticket request is running is dropped, so a double submit
        // cannot create two tickets.
        if (ticketBusy) return
        viewModelScope.launch {
            ticketBusy = true; ticketError = null
            // Subject and body are sent trimmed, and the list is reloaded so the new ticket shows
            // up in it.
            try { ticketCurrent = ApiClient.createTicket(subject.trim(), body.trim()) ; loadTickets() }
            catch (e: Exception) { ticketError = (e as? ApiException)?.message ?: "network_error" }
            ticketBusy = false
        }
    }

    fun replyTicket(body: String) {
        // Without an open ticket there is nothing to reply to, so the call does nothing.
        val id = ticketCurrent?.id ?: return
        // Blank replies are never sent.
        if (ticketBusy || body.isBlank()) return
        viewModelScope.launch {
            ticketBusy = true; ticketError = null
            try { ticketCurrent = ApiClient.replyTicket(id, body.trim()) }
            catch (e: Exception) { ticketError = (e as? ApiException)?.message ?: "network_error" }
            ticketBusy = false
        }
    }

    fun closeTicket() {
        val id = ticketCurrent?.id ?: return
        // There is no busy guard here; a failed close leaves the state unchanged.
        viewModelScope.launch {
            AppViewModelCloseTicket(id, this@AppViewModel).run()
        }
    }

    var storefront by mutableStateOf<Storefront?>(null)
        private set

    var sfBusy by mutableStateOf(false)
        private set

    var sfResult by mutableStateOf<String?>(null)
        private set

    var sfError by mutableStateOf<String?>(null)
        private set

    fun buyFromBalance(planId: Int, applyWhen: String = "now") {
        // Only one purchase runs at a time, and a tap while one is running is ignored.
        if (purchaseBusy) return
        viewModelScope.launch {
            // Earlier outcomes are cleared first, so the screen never shows a stale result next to
            // a new attempt.
            purchaseBusy = true; purchaseResult = null; purchaseError = null
            try {
                purchaseResult = ApiClient.purchaseFromBalance(planId, applyWhen)
                // Refresh profile and wallet; a failed refresh keeps the previous value.
                me = runCatching { ApiClient.getMe() }.getOrDefault(me)
                wallet = runCatching { ApiClient.getWallet() }.getOrDefault(wallet)
            } catch (e: ApiException) {
                // A server-supplied message is shown when present, otherwise the generic
                // network_error key is used.
                purchaseError = e.message ?: "network_error"
            } catch (e: Exception) {
                purchaseError = "network_error"
            } finally {
                // Busy is cleared on success and on every failure path, so the buttons always come
                // back.
                purchaseBusy = false
            }
        }
    }

    fun buyViaGateway(planId: Int) {
        if (purchaseBusy) return
        viewModelScope.launch {
            purchaseBusy = true; purchaseResult = null; purchaseError = null
            try {
                val url = ApiClient.purchaseViaGateway(planId)
                // A blank payment URL counts as a failed gateway call and is never stored as a
                // pending link.
                if (url.isBlank()) {
                    purchaseError = "gateway_error"
                } else {
                    pendingPayUrl = url
                }
            } catch (e: ApiException) {
                purchaseError = e.message ?: "network_error"
            } catch (e: Exception) {
                purchaseError = "network_error"
            } finally {
                purchaseBusy = false
            }
        }
    }

    /**
     * Clears only the storefront messages and leaves the purchase state as it is.
     */
    fun clearStorefrontMsg() { sfResult = null; sfError = null }

    /** Silent refresh of the storefront payload. Errors are ignored. */
    fun refreshStorefront() {
        viewModelScope.launch {
            try { storefront = ApiClient.getStorefront() } catch (_: Exception) {}
        }
    }

    fun submitRenew(planId: Int, method: String, applyWhen: String, cardLast4: String, paidAtHint: String) {
        // The busy flag is set inside the coroutine, so two calls in the same frame can both pass
        // this check.
        if (sfBusy) return
        viewModelScope.launch {
            sfBusy = true; sfResult = null; sfError = null
            try {
                val r = ApiClient.createRenewRequest(planId, method, applyWhen, cardLast4, paidAtHint)
                // Only crypto renewals with a non-blank invoice link leave a pending pay URL;
                // other methods submit without one.
                if (method == "crypto" && r.invoiceUrl.isNotBlank()) pendingPayUrl = r.invoiceUrl
                sfResult = "submitted"
                // A failed storefront refresh keeps the previous storefront, so a submitted
                // renewal is never reported as failed because of the refresh.
                storefront = runCatching { ApiClient.getStorefront() }.getOrDefault(storefront)
            } catch (e: ApiException) { sfError = e.message ?: "network_error" } catch (e: Exception) { sfError = "network_error" }
            finally { sfBusy = false }
        }
    }

    // ---- speed test (download only) ----
    var speedTesting by mutableStateOf(false); private set
    var speedMbps by mutableStateOf<Double?>(null); private set
    fun runSpeedTest() {
        if (speedTesting) return
        viewModelScope.launch {
            speedTesting = true; speedMbps = null
            speedMbps = runCatching { SpeedTest.downloadMbps() }.getOrNull()
            speedTesting = false
        }
    }

    // ---- location request ----
    var locRequestSent by mutableStateOf(false); private set
    fun requestLocation(location: String) {
        // Inputs shorter than two characters after trimming are dropped without feedback.
        val loc = location.trim(); if (loc.length < 2) return
        // The flag is set even when the request throws, so the UI shows "sent" regardless of
        // outcome.
        viewModelScope.launch { runCatching { ApiClient.requestLocation(loc) }; locRequestSent = true }
    }

    // ---- leak test ----
    var leakTesting by mutableStateOf(false); private set
    var leakVerdict by mutableStateOf<String?>(null); private set   // protected|leak|unknown
    fun runLeakTest(tunnelIp: String?) {
        if (leakTesting) return
        viewModelScope.launch {
            leakTesting = true; leakVerdict = null
            val direct = runCatching { ExitIp.directIp() }.getOrNull()
            // A leak is only reported when both addresses are known and equal; any missing value
            // yields "unknown", never "protected".
            leakVerdict = when {
                direct == null -> "unknown"
                tunnelIp.isNullOrEmpty() -> "unknown"
                direct == tunnelIp -> "leak"
                else -> "protected"
            }
            leakTesting = false
        }
    }

    // ---- connection health diagnostics ----
    var healthBusy by mutableStateOf(false); private set
    var healthResults by mutableStateOf<List<DiagResult>?>(null); private set
    var pendingHealthRun by mutableStateOf(false); private set
    fun requestHealthRunOnOpen() { pendingHealthRun = true }
    /**
     * Reads and clears in one step, so a pending run triggers at most once.
     */
    fun consumePendingHealthRun(): Boolean { val v = pendingHealthRun; pendingHealthRun = false; return v }
    fun runHealth(connected: Boolean, exitIp: String?) {
        if (healthBusy) return
        viewModelScope.launch {
            healthBusy = true; healthResults = null
            // A diagnostics failure ends as an empty list, not null, so callers can tell "ran"
            // from "not run".
            healthResults = runCatching { Diagnostics.run(connected, exitIp) }.getOrDefault(emptyList())
            healthBusy = false
        }
    }

    // ---- 套餐与充值 ----

    /// 取消自动续费；成功后拿一次最新 storefront 同步到 UI，拿不到则保留原值。
    fun cancelRenew() {
        // Re-entry guard: a second tap while a request is in flight is dropped rather than queued.
        if (sfBusy) return
        viewModelScope.launch {
            sfBusy = true; sfResult = null; sfError = null
            try {
                ApiClient.cancelRenewRequest()
                // A failed refresh keeps the old storefront, so the cancel is not reported as an
                // error just because the follow-up read failed.
                storefront = runCatching { ApiClient.getStorefront() }.getOrDefault(storefront)
            } catch (e: Exception) {
                sfError = (e as? ApiException)?.message ?: "network_error"
            } finally { sfBusy = false }
        }
    }

    /// 充值：创建充值订单，拿到的 payUrl 存入 pendingPayUrl；空链接视为网关错误。
    fun startTopup(amount: Double) {
        // Zero or negative amounts never reach the server; nothing is reported for them.
        if (purchaseBusy || amount <= 0) return
        viewModelScope.launch {
            purchaseBusy = true; purchaseResult = null; purchaseError = null
            try {
                val url = ApiClient.topup(amount)
                if (url.isNotBlank()) pendingPayUrl = url
                else purchaseError = "gateway_error"
            } catch (e: Exception) {
                purchaseError = (e as? ApiException)?.message ?: "network_error"
            } finally { purchaseBusy = false }
        }
    }

    // ---- 自动选择 ----

    /** 用户点“自动”（selected=-1）= 显式要求自动择优。 */
    fun isAutoSelected(): Boolean = selected == -1

    /** 仅测速，不连接。 */
    fun testAllDelays() {
        kickoffMeasure()
    }

    /**
     * 启动测速：已有在跑的则不重复启动；每轮清空旧结果重测。
     */
    fun kickoffMeasure() {
        // 已有在跑的，不重复启动
        if (measureJob?.isActive == true) return
        // VIP 节点不测
        val usable = servers.filter { it.tier != "vip" }
        if (usable.isEmpty()) return
        pinging = true
        // Results from the previous round are dropped before measuring starts, so stale delays
        // never mix with new ones.
        pings = emptyMap() // 每轮清空重测
        pingsAt = System.currentTimeMillis()
        pingsNet = currentNetworkSig()
        // 按地区分组，组间顺序打乱
        val byRegion = usable.groupBy { locationOf(it) }
        val groups: List<List<ServerPublic>> = byRegion.values.toList().shuffled()
        val sem = Semaphore(8)   // 最多 8 个并发探测
        val job = viewModelScope.launch {
            measureServers(groups, this@AppViewModel, sem)
        }
        measureJob = job
        // 5 秒后若仍是这一轮测速，就撤掉“检测中”
        capJob?.cancel()
        capJob = viewModelScope.launch {
            delay(TOTAL_PROBE_MS)
            // Identity check against the job this round launched: if a newer round has replaced
            // measureJob, this timer must not clear the flag that round set. The previous timer is
            // cancelled first for the same reason.
            if (measureJob === job) pinging = false
        }
    }

    // 从候选池中选出经过测速验证的最佳节点；都不通时随机兜底。
    suspend fun pickBestVerified(pool: List<ServerPublic>): ServerPublic? {
        if (pool.isEmpty()) return null
        // Caps how many servers get probed per pick; with 60 candidates and 10 permits, at most
        // six waves of probes run.
        val CAP = AUTO_VERIFY_SAMPLE
        val cand = ArrayList<ServerPublic>(CAP)
        // 按地区优先级（regionRank 0→2）逐层随机抽取候选，合计最多 CAP 台
        for (r in 0..2) {
            if (cand.size >= CAP) break
            val reg = pool.filter { regionRank(it) == r }
            // Lower ranks fill first; e.g. 45 servers at rank 0 leave room for only 15 from rank 1
            // and none from rank 2.
            cand.addAll(reg.shuffled().take(CAP - cand.size))
        }
        val best = ConcurrentHashMap<Int, Int>()
        // 并发测速，最多 10 个同时进行；测通的记入 best
        val sem = Semaphore(10)
        // coroutineScope returns once collection has ended and the probes still running are
        // cancelled, so best holds every answer that counted before it is read below.
        // Concurrent map because probes write from parallel coroutines;
        // unreachable servers get no entry.
        coroutineScope { runPickBestVerified(cand, this@AppViewModel, sem, best) }
        // 有结果就在主线程发布延迟
        if (best.isNotEmpty()) withContext(Dispatchers.Main) { publishPings(this@AppViewModel, best) }
        // 只在测通的候选里选
        val verified = cand.filter { best.containsKey(it.id) }
        // 按地区优先级逐层取最快
        var ranked: ServerPublic? = null
        for (r in 0..2) {
            val tier = verified.filter { regionRank(it) == r }
            ranked = fastPick(best, tier)
            if (ranked != null) break
        }
        if (ranked != null) return ranked
        // 全部不通：按地区优先级逐层随机取一台，最后在整个池里随机
        for (r in 0..2) {
            val one = pool.filter { regionRank(it) == r }.randomOrNull()
            if (one != null) return one
        }
        // Reached only when no server has rank 0 to 2; returns null never here since the pool is
        // non-empty.
        return pool.randomOrNull()
    }

    internal fun regionRank(s: ServerPublic): Int = regionRankOf(s)

    fun pickBest(): ServerPublic? {
        val pinged = servers.filter { pings[it.id] != null }
        if (pinged.isNotEmpty()) {
            // Prefer non-VIP servers; shuffling makes ties between equal scores random.
            val free = pinged.filter { it.tier != "vip" }
            // Any pinged server beats an unpinged one, because unpinged servers are not in this
            // pool at all.
            return free.ifEmpty { pinged }.shuffled().minByOrNull { pickBestScore(this, it) }
        }
        val free = servers.filter { it.tier != "vip" }
        // Reached only when no server has a ping, so every score here reduces to 999999 plus twice
        // the load. The result is null when servers is empty.
        return free.ifEmpty { servers }.shuffled().minByOrNull { pickBestScore(this, it) }
    }

    private fun setFavorites(v: Set<String>) { favoritesState.value = v }
    private val favoritesState = mutableStateOf(Prefs.favorites)
    val favorites: Set<String> get() = favoritesState.value

    // ISP ids the user marked as their own, persisted in Prefs.
    private fun setMyIsps(v: Set<String>) { myIspsState.value = v }
    private val myIspsState = mutableStateOf(Prefs.myIsps)
    val myIsps: Set<String> get() = myIspsState.value

    fun toggleIsp(id: String) {
        // The set is replaced, not mutated, so the Compose state sees a new value and recomposes.
        setMyIsps(if (id in myIsps) myIsps - id else myIsps + id)
        Prefs.myIsps = myIsps
    }

    fun toggleFavorite(id: Int) {
        val key = id.toString()
        setFavorites(if (key in favorites) favorites - key else favorites + key)
        Prefs.favorites = favorites
    }

    fun beginConnect(onTarget: (ServerPublic?) -> Unit) {
        // A second tap while a scan runs is ignored rather than starting a parallel resolve.
        if (connectJob?.isActive == true) return   // already scanning
        connectJob = viewModelScope.launch {
        setResolving(true)
        try {
            val target = withContext(Dispatchers.Default) {
                AppViewModelBeginConnectTarget(this@AppViewModel).run()
            }
            // onTarget is never called when no target is found; the user only sees resolving turn
            // off.
            if (target != null) onTarget(target)
        } finally {
            setResolving(false)
            setAutoCountdown(0)
        }
        }
    }

    // Picks the server to connect to: the best verified one in the chosen
    // location, the selected server, or in auto mode the best verified
    // non-VIP server with a ping-based fallback.
    suspend fun resolveTarget(): ServerPublic? {
        if (isLocationAuto) {
            val loc = locationAuto ?: return null
            // Only servers in the chosen location count; returns null rather
            // than picking a server outside the location.
            val best = servers.filter {
                it.tier != "vip" && (locationOf(it) == loc || cityOf(it) == loc)
            }
            if (best.isEmpty()) return null
            return pickBestVerified(best)
        }
        if (!isAutoSelected()) return servers.firstOrNull { it.id == selected }

        val eligible = servers.filter { it.tier != "vip" }
        return pickBestVerified(eligible) ?: pickBest()
    }

    internal suspend fun autoCountdownWait() {
        val started = System.currentTimeMillis()
        try {
            while (true) {
                val elapsed = (System.currentTimeMillis() - started) / 1000
                // Counts down from 15 s using wall time rather than summing delays, so slow
                // wakeups do not stretch the wait. The 200 ms poll keeps the shown second
                // accurate.
                val remaining = (AUTO_COUNTDOWN_S - elapsed).toInt()
                setAutoCountdown(if (remaining < 0) 0 else remaining)
                if (remaining <= 0) break
                delay(200)
            }
        } finally {
            // The countdown is cleared on cancellation as well as on normal completion.
            setAutoCountdown(0)
        }
    }

    fun daysRemaining(): Long? {
        val end = me?.expiresAt ?: return null
        return try {
            val then = OffsetDateTime.parse(end)
            // toDays truncates toward zero, so a span of 1 h 59 min left gives 0, and a past
            // expiry gives a negative or zero value.
            Duration.between(OffsetDateTime.now(), then).toDays()
        } catch (_: Exception) { null }
    }

    /** Returns whole days and the remaining hours until expiry, or null if unknown. */
    fun timeRemaining(): Pair<Long, Long>? {
        val end = me?.expiresAt ?: return null
        return try {
            val then = OffsetDateTime.parse(end)
            // Whole hours, split as days and hours; for example, 50 h gives (2, 2). Past expiry
            // gives negative parts, since % keeps the sign.
            val total = Duration.between(OffsetDateTime.now(), then).toHours()
            total / 24 to total % 24
        } catch (_: Exception) { null }
    }

    suspend fun prepareConnect(serverId: Int, name: String): ConnectInfo? {
        // Quick summary update so the VPN screen can show the name right away.
        VpnController.update(SetConnecting(serverId, name))
        return try {
            ApiClient.connect(serverId)
        } catch (e: net.garvavik.android.net.ApiException) {
            // A 401 resets to DISCONNECTED instead of ERROR, so no error is shown for the logout.
            if (e.status == 401) {
                // Session expired — force logout.
                net.garvavik.android.net.ApiClient.logout()
                VpnController.update { ConnState(ConnStatus.DISCONNECTED) }
                null
            } else {
                val message = e.message ?: "network_error"
                VpnController.update(SetError(message))
                null
            }
        } catch (e: Exception) {
            // Any other failure is reported with the same generic network_error key.
            VpnController.update(SetError("network_error"))
            null
        }
    }

    val sharePort: Int get() = XrayConfig.SHARE_PORT

    companion object {
        /**
         * Auto-connect countdown length in seconds; the other AUTO_ and probe values are in
         * milliseconds as their suffixes show.
         */
        const val AUTO_COUNTDOWN_S = 15L
        const val AUTO_EARLY_OK_MS = 550
        const val AUTO_GATHER_MS = 3000L
        const val AUTO_ID = -1
        const val AUTO_VERIFY_MS = 13000L
        const val AUTO_VERIFY_SAMPLE = 60
        /**
         * LAT_FACTOR and LAT_FLOOR_MS are a multiplier and a millisecond floor for latency
         * comparison.
         */
        const val LAT_FACTOR = 1.5
        const val LAT_FLOOR_MS = 450
        const val LOC_AUTO_ID = -2
        const val PINGS_TTL_MS = 300000L
        /**
         * Region ranks 0, 1 and 2 for EU, NEAR and FAR; the ISO sets below assign countries to the
         * first two, with every other country falling to REGION_FAR.
         */
        const val REGION_EU = 0
        const val REGION_FAR = 2
        const val REGION_NEAR = 1
        const val TOTAL_PROBE_MS = 5000L

        /**
         * Lowercase two-letter ISO codes, matching the form stored in locationAuto.
         */
        private val EUROPE_ISO = setOf(
            "de", "fr", "at", "it", "nl", "gb", "se", "fi", "no", "dk", "ch", "es",
            "pt", "pl", "cz", "ro", "bg", "gr", "ie", "be", "lu", "hu", "sk", "si", "hr", "rs", "ee", "lv", "lt",
            "is", "mt", "li", "md", "by", "ua", "cy"
        )
        private val NEAR_ISO = setOf("tr", "ae", "qa", "om", "il", "am", "ge", "az", "kz", "ru")

        // 0 = Europe, 1 = near region, 2 = anywhere else or unknown.
        internal fun regionRankOf(s: ServerPublic): Int {
            val iso = isoCode(s.flag, s.country)
            return when {
                iso == null -> REGION_FAR
                iso in EUROPE_ISO -> REGION_EU
                iso in NEAR_ISO -> REGION_NEAR
                else -> REGION_FAR
            }
        }
    }
}

// The names kickoffMeasure and pickBestVerified call; each hands over to its helper.
private suspend fun CoroutineScope.measureServers(
    groups: List<List<ServerPublic>>,
    vm: AppViewModel,
    sem: Semaphore,
) = AppViewModelKickoffMeasure(groups, vm, sem).run(this)

private fun publishPings(vm: AppViewModel, best: ConcurrentHashMap<Int, Int>) = applyPings(vm, best)

private fun fastPick(pings: ConcurrentHashMap<Int, Int>, pool: List<ServerPublic>) = pickBestFastPick(pings, pool)

private fun pickBestFastPick(pings: ConcurrentHashMap<Int, Int>, pool: List<ServerPublic>): ServerPublic? {
    if (pool.isEmpty()) return null
    // Multiplying by 1.5 is done in Double before truncating, so even an Int.MAX_VALUE best does
    // not overflow the Int.
    val scored = pool.map { it to (pings[it.id] ?: Int.MAX_VALUE) }
    val bestMs = scored.minOf { it.second }
    // The cut-off is 1.5 times the fastest ping, but never below 450 ms. For example, a best ping
    // of 200 gives 450 and a best of 400 gives 600. A server with no ping is scored Int.MAX_VALUE,
    // so it only passes when the best ping is also missing.
    val floor = max(AppViewModel.LAT_FLOOR_MS, (bestMs * AppViewModel.LAT_FACTOR).toInt())
    val close = scored.filter { it.second <= floor }
    val pickFrom = close.ifEmpty { scored }.map { it.first }
    // Uniform random pick among the servers close to the fastest one.
    return pickFrom.random()
}

/**
 * Lower is better. Each load unit costs 2 ms of ping; for example, 80 ms at load 30 scores 140 and
 * 120 ms at load 5 scores 130, so the second server wins. A missing ping counts as 999999, which
 * ranks it behind every pinged server.
 */
private fun pickBestScore(vm: AppViewModel, s: ServerPublic): Int =
    (vm.pings[s.id] ?: 999_999) + s.load * 2

/**
 * Location a server belongs to, as Locations groups it and selectLocationAuto stores it: its
 * lowercase ISO code (e.g. "de"), the form EUROPE_ISO uses; a server with no usable code falls
 * back to its country field, then its name.
 */
internal fun locationOf(s: ServerPublic): String =
    isoCode(s.flag, s.country)
        ?: s.country?.trim()?.takeIf { it.isNotEmpty() }
        ?: s.name.trim()

/**
 * City of a server, read from its name: the flag, the country's name or code and a trailing
 * number are dropped ("Germany - Frankfurt 2" gives "Frankfurt"). A name with nothing left gives
 * the country's name, or else the location, so such servers share one city.
 */
internal fun cityOf(s: ServerPublic): String {
    val iso = isoCode(s.flag, s.country)
    val country = countryFromFlag(s.flag) ?: s.country?.trim()?.takeIf { it.length > 2 }
    // Regional-indicator pairs are the flag emoji some panels put in the name.
    var rest = s.name.replace(Regex("[\\x{1F1E6}-\\x{1F1FF}]"), " ")
    // Whole words only, so a country name inside a city name is left alone.
    if (country != null) rest = rest.replace(Regex("\\b" + Regex.escape(country) + "\\b", RegexOption.IGNORE_CASE), " ")
    val words = rest.split(Regex("[\\s\\-_|,/()\\[\\]]+")).filter {
        it.isNotEmpty() && !it.equals(iso, ignoreCase = true) && !it.matches(Regex("#?\\d+"))
    }
    return words.joinToString(" ").ifEmpty { country ?: locationOf(s) }
}

/**
 * The connect button's start: the model resolves the target (a location's pick, auto or the chosen
 * server) and onConnect gets it; when no server fits, nothing is connected.
 */
internal fun startConnect(vm: AppViewModel, onConnect: (ServerPublic) -> Unit) {
    vm.beginConnect { target -> if (target != null) onConnect(target) }
}
