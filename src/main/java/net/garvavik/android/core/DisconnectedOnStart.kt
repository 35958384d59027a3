package net.garvavik.android.core

/**
 * Full reset: clears message, server name, endpoint and revoked flag together.
 */
internal object DisconnectedOnStart : (ConnState) -> ConnState {
    override fun invoke(it: ConnState): ConnState = it.copy(
        status = ConnStatus.DISCONNECTED,
        message = null,
        serverName = null,
        endpoint = null,
        revoked = false,
    )
}
