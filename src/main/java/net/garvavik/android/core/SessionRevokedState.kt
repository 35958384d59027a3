package net.garvavik.android.core

/** The server revoked our session: error state with the revoked flag set. */
internal data object SessionRevokedState : (ConnState) -> ConnState {
    /**
     * The revoked flag lets later code tell a server revocation from other ERROR states.
     */
    override fun invoke(s: ConnState): ConnState =
        s.copy(status = ConnStatus.ERROR, message = "session_revoked", revoked = true)
}
