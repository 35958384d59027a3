package net.garvavik.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.garvavik.android.App
import net.garvavik.android.Prefs
import net.garvavik.android.data.Announcement
import net.garvavik.android.data.MeResponse
import net.garvavik.android.data.ServerPublic
import net.garvavik.android.net.ApiClient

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

    /**
     * Starts from the cached server list so the UI has entries before the first network refresh.
     */
    private val serversState = mutableStateOf<List<ServerPublic>>(ApiClient.cachedServers())
    var servers: List<ServerPublic>
        get() = serversState.value
        private set(value) { serversState.value = value }

    // Selected server id, or AUTO_ID for auto-select
    private val _selected = mutableStateOf<Int?>(null)
    /**
     * AUTO_ID (-1) and LOC_AUTO_ID (-2) are negative so they cannot clash with real server ids;
     * choosing any id other than LOC_AUTO_ID drops the chosen country.
     */
    var selected: Int?
        get() = _selected.value
        set(value) { _selected.value = value; if (value != LOC_AUTO_ID) _locationAuto.value = null }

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

    private val homeErrorState = mutableStateOf<String?>(null)
    var homeError: String?
        get() = homeErrorState.value
        private set(value) { homeErrorState.value = value }

    /**
     * Latency in milliseconds keyed by server id; an empty map means nothing has been measured
     * yet.
     */
    private val pingsState = mutableStateOf<Map<Int, Int>>(emptyMap())
    var pings: Map<Int, Int>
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

    // True while resolving auto-server ranking
    private val isResolvingState = mutableStateOf(false)
    var isResolving: Boolean
        get() = isResolvingState.value
        private set(value) { isResolvingState.value = value }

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

    private val shareProxyState = mutableStateOf(Prefs.shareProxy)
    private val languageState = mutableStateOf(Prefs.language)
    private val themeState = mutableStateOf(Prefs.theme)
    private val accentThemeState = mutableStateOf(Prefs.accentTheme)
    private val usageState = mutableStateOf<List<Any>>(emptyList())
    private val usageLoadingState = mutableStateOf(false)
    private val usageErrorState = mutableStateOf(false)
    private val loginCaptchaSvgState = mutableStateOf<String?>(null)
    private val loginCaptchaQuestionState = mutableStateOf<String?>(null)
    private val pairCodeState = mutableStateOf<String?>(null)
    private val pairErrorState = mutableStateOf<String?>(null)
    private val approveBusyState = mutableStateOf(false)
    private val approveResultState = mutableStateOf<String?>(null)
    private val redeemBusyState = mutableStateOf(false)
    private val redeemResultState = mutableStateOf<String?>(null)
    private val redeemErrorState = mutableStateOf<String?>(null)
    private val redeemCaptchaSvgState = mutableStateOf<String?>(null)
    private val redeemCaptchaQuestionState = mutableStateOf<String?>(null)
    private val supportBusyState = mutableStateOf(false)
    private val supportResultState = mutableStateOf<String?>(null)
    private val ticketsState = mutableStateOf<List<Any>>(emptyList())
    private val ticketsLoadingState = mutableStateOf(false)
    private val ticketCurrentState = mutableStateOf<Any?>(null)
    private val ticketBusyState = mutableStateOf(false)
    private val ticketErrorState = mutableStateOf<String?>(null)
    private val walletState = mutableStateOf<Any?>(null)
    private val walletLoadingState = mutableStateOf(false)
    private val plansState = mutableStateOf<List<Any>>(emptyList())
    private val purchaseBusyState = mutableStateOf(false)
    private val purchaseResultState = mutableStateOf<String?>(null)
    private val purchaseErrorState = mutableStateOf<String?>(null)
    private val pendingPayUrlState = mutableStateOf<String?>(null)
    private val storefrontState = mutableStateOf<Any?>(null)
    private val sfBusyState = mutableStateOf(false)
    private val sfResultState = mutableStateOf<String?>(null)
    private val sfErrorState = mutableStateOf<String?>(null)
    private val speedTestingState = mutableStateOf(false)
    private val speedMbpsState = mutableStateOf<Double?>(null)
    private val locRequestSentState = mutableStateOf(false)
    private val leakTestingState = mutableStateOf(false)
    private val leakVerdictState = mutableStateOf<String?>(null)
    private val healthBusyState = mutableStateOf(false)
    private val healthResultsState = mutableStateOf<Any?>(null)
    private val pendingHealthRunState = mutableStateOf(false)
    private val favoritesState = mutableStateOf(Prefs.favorites)
    private val myIspsState = mutableStateOf(Prefs.myIsps)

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
    }
}
