/*
 * Opens a new support ticket with the given subject and body, and returns the ticket the server
 * sends back.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.data.Ticket

import org.json.JSONObject

/** POST /api/tickets ({ subject, body }) -> ticket object. */
internal suspend fun ApiClient.createTicket(subject: String, body: String): Ticket = withContext(Dispatchers.IO) {
    val j = ApiClient.authed("/api/tickets", "POST",
        JSONObject().put("subject", subject).put("body", body))
    // ApiClient.parseTicket turns the reply into a Ticket.
    ApiClient.parseTicket(j)
}
