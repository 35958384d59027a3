package net.garvavik.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import net.garvavik.android.data.Storefront
import net.garvavik.android.net.ApiClient
import net.garvavik.android.net.ApiException

class AppViewModel : ViewModel() {
    companion object

    var storefront by mutableStateOf<Storefront?>(null)
        private set

    var sfBusy by mutableStateOf(false)
        private set

    var sfResult by mutableStateOf<String?>(null)
        private set

    var sfError by mutableStateOf<String?>(null)
        private set

    fun buyFromBalance(planId: Int, applyWhen: String) {
        // Only one purchase runs at a time, and a tap while one is running is ignored.
        if (purchaseBusy) return
        viewModelScope.launch {
            // Earlier outcomes are cleared first, so the screen never shows a stale result next to
            // a new attempt.
            purchaseBusy = true; purchaseResult = null; purchaseError = null
            try {
                val id = ApiClient.purchaseFromBalance(planId, applyWhen)
                purchaseResult = id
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
}
