/*
 * One connection record: server name, start and end times, and bytes.
 */
package net.garvavik.android

data class ConnHistoryItem(
    val serverName: String,
    val start: Long,
    val end: Long,
    val bytes: Long,
)
