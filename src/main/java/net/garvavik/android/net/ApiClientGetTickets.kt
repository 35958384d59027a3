/*
 * Lists the user's support tickets from /api/tickets on the IO dispatcher, parsing each entry with
 * parseTicket.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.data.Ticket

suspend fun ApiClient.getTickets(): List<Ticket> = withContext(Dispatchers.IO) {
    val j = authed("/api/tickets", "GET")
    // A response without a tickets array gives an empty list.
    val arr = j.optJSONArray("tickets") ?: return@withContext emptyList()
    val out = mutableListOf<Ticket>()
    for (i in 0 until arr.length()) out.add(parseTicket(arr.getJSONObject(i)))
    out
}
