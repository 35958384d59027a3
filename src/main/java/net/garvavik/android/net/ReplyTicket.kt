/*
 * Posts a reply to the ticket and parses the reply as a full ticket, so a reply without an id
 * throws.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.data.Ticket
import org.json.JSONObject

internal suspend fun ApiClient.replyTicket(id: Int, body: String): Ticket = withContext(Dispatchers.IO) {
    val r = authed("/api/tickets/$id/reply", "POST", JSONObject().put("body", body))
    parseTicket(r)
}
