package net.garvavik.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import net.garvavik.android.core.ConnStatus
import net.garvavik.android.core.VpnController
import net.garvavik.android.net.ApiClient
import net.garvavik.android.net.ApiException

class AppViewModel : ViewModel() {

    companion object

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

    var redeemBusy by mutableStateOf(false)
        private set
    var redeemResult by mutableStateOf<String?>(null)
        private set
    var redeemError by mutableStateOf<String?>(null)
        private set
    // Captcha challenge for the redeem flow.
    var redeemCaptchaSvg by mutableStateOf<String?>(null)
        private set
    var redeemCaptchaQuestion by mutableStateOf<String?>(null)
        private set

    // Reset the transient result/error fields.
    fun clearRedeem() {
        redeemResult = null
        redeemError = null
    }
}
