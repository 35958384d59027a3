package net.garvavik.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import net.garvavik.android.data.PlanPublic
import net.garvavik.android.data.WalletInfo
import net.garvavik.android.net.ApiClient
import net.garvavik.android.net.ApiException

// This file is an excerpt of AppViewModel. It covers ticket creation and replies,
// closing a ticket, and the wallet, plan and purchase state held by the view model.
// Members used here but declared in other parts of the class:
//   var ticketCurrent: Ticket?
//   var ticketBusy: Boolean (private set)
//   var ticketError: String? (private set)
//   fun loadTickets()
//   fun buyFromBalance(planId: Int, applyWhen: String = "now")
class AppViewModel : ViewModel() {

    companion object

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
        viewModelScope.launch {
            // There is no busy guard here, and only an "unauthorized" error has an effect, which
            // is logging out; other failures leave the state unchanged.
            try { ticketCurrent = ApiClient.closeTicket(id) ; loadTickets() }
            catch (e: ApiException) { if (e.code == "unauthorized") logout() }
            catch (_: Exception) {}
        }
    }

}
