/*
 * Holds a user's name and status text; expiresAt is nullable and may be absent.
 */
package net.garvavik.android.data

data class UserSummary(val username: String, val expiresAt: String?, val status: String)
