package net.garvavik.android.net

import net.garvavik.android.data.Ticket

import org.json.JSONObject

/** POST /api/tickets ({ subject, body }) -> ticket object. */
internal suspend fun createTicket(subject: String, body: String): Ticket {
    // Subject and body are sent exactly as given, with no trimming or length check.
    val j = ApiClient.authed("/api/tickets", "POST",
        JSONObject().put("subject", subject).put("body", body))
    return ApiClient.parseTicket(j)
}
