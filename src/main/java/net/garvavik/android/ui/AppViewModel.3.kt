package net.garvavik.android.ui

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.garvavik.android.Prefs
import net.garvavik.android.core.VpnController
import net.garvavik.android.net.ApiClient
import net.garvavik.android.net.ApiException

class AppViewModel : ViewModel() {

    companion object

    private var pairJob: Job? = null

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
}
