/*
 * Fetches one support ticket by id on the IO dispatcher and parses it with parseTicket.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.data.Ticket

suspend fun ApiClient.getTicket(id: Int): Ticket = withContext(Dispatchers.IO) {
    val j = authed("/api/tickets/$id", "GET")
    parseTicket(j)
}
