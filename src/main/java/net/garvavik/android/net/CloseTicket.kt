/*
 * Closes a support ticket by its id and discards the server's reply.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** POST /api/tickets/{id}/close -- closes the ticket. */
internal suspend fun ApiClient.closeTicket(id: Int) {
    withContext(Dispatchers.IO) {
        // The id goes into the path, and no request body is passed.
        ApiClient.authed("/api/tickets/$id/close", "POST")
    }
}
