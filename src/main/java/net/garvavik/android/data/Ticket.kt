/*
 * Holds a ticket whose updatedAt may be null and whose messages default to empty.
 */
package net.garvavik.android.data

data class Ticket(
    val id: Int,
    val subject: String,
    val status: String,
    val updatedAt: String?,
    val messages: List<TicketMessage> = emptyList(),
)
