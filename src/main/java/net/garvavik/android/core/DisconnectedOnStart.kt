package net.garvavik.android.core

/**
 * Full reset: clears message, server, endpoint and revoked flag together.
 */
private object DisconnectedOnStart : (ConnState) -> ConnState {
    override fun invoke(it: ConnState): ConnState = it.copy(
        status = ConnStatus.DISCONNECTED,
        message = null,
        server = null,
        endpoint = null,
        revoked = false,
    )
}
