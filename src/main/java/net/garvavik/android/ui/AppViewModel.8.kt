package net.garvavik.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import net.garvavik.android.net.ApiClient
import net.garvavik.android.net.ApiException
import net.garvavik.android.net.DiagResult
import net.garvavik.android.net.Diagnostics
import net.garvavik.android.net.ExitIp
import net.garvavik.android.net.SpeedTest

class AppViewModel : ViewModel() {

    companion object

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

}
