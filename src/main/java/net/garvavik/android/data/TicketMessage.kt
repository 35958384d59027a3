/*
 * Holds one ticket message; createdAt is nullable, so readers must handle a missing timestamp.
 */
package net.garvavik.android.data

data class TicketMessage(val sender: String, val body: String, val createdAt: String?)
