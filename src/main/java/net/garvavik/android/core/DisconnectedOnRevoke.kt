/*
 * Sets status to DISCONNECTED and clears the message, while server name, endpoint and revoked stay
 * as they were.
 */
package net.garvavik.android.core

internal object DisconnectedOnRevoke : (ConnState) -> ConnState {
    override fun invoke(it: ConnState): ConnState = it.copy(
        status = ConnStatus.DISCONNECTED,
        message = null,
    )
}
