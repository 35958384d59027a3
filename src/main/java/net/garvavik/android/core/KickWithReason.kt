/*
 * Sets ERROR with the given reason as the message and explicitly clears revoked, unlike
 * AttemptFailoverRevoked.
 */
package net.garvavik.android.core

internal class KickWithReason(private val reason: String) : (ConnState) -> ConnState {
    override fun invoke(it: ConnState): ConnState = it.copy(
        status = ConnStatus.ERROR,
        message = reason,
        revoked = false,
    )
}
