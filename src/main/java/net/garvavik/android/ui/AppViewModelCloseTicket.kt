/*
 * Closes a ticket through ApiClient, then refetches it and reloads the list so the model shows the
 * server's state after closing.
 */
package net.garvavik.android.ui

import net.garvavik.android.data.Ticket
import net.garvavik.android.net.ApiClient
import net.garvavik.android.net.closeTicket
import net.garvavik.android.net.getTicket

internal class AppViewModelCloseTicket(
    private val id: Int,
    private val model: AppViewModel,
) {
    suspend fun run() {
        // Failures are silently ignored.
        try {
            ApiClient.closeTicket(id)
            val t: Ticket = ApiClient.getTicket(id)
            model.ticketCurrent = t
            // Skipped if either call above throws.
            model.loadTickets()
        } catch (e: Exception) {
        }
    }
}
