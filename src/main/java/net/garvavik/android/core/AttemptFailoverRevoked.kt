/*
 * Puts the state into ERROR with message "session_revoked" and sets revoked, leaving the other
 * fields unchanged.
 */
package net.garvavik.android.core

internal object AttemptFailoverRevoked : (ConnState) -> ConnState {
    override fun invoke(it: ConnState): ConnState = it.copy(
        status = ConnStatus.ERROR,
        message = "session_revoked",
        revoked = true,
    )
}
