/*
 * Transition to ERROR marked revoked, with the fixed session_revoked message.
 */
package net.garvavik.android.ui

private val SetSessionRevoked = { s: net.garvavik.android.core.ConnState ->
    s.copy(status = net.garvavik.android.core.ConnStatus.ERROR, message = "session_revoked", revoked = true)
}
