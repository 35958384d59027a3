/*
 * Holds one day's upload and download byte counts as separate Long totals, compared by value as a
 * data class.
 */
package net.garvavik.android.data

data class UsagePoint(val day: String, val bytesUp: Long, val bytesDown: Long)
