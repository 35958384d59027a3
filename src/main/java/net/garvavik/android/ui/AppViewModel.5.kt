package net.garvavik.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import net.garvavik.android.Prefs
import net.garvavik.android.data.Ticket
import net.garvavik.android.net.ApiClient
import net.garvavik.android.net.ApiException

class AppViewModel : ViewModel() {

    companion object

    private var redeemCaptchaToken: String? = null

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
                val deviceId = Prefs.getDeviceId()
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

}
