package net.garvavik.android.core

/** The tunnel just came up: mark CONNECTED, record the time, clear the message. */
internal class ConnectedAtState(private val now: Long) : (ConnState) -> ConnState {
    /**
     * The connectedSince stamp is replaced on every connect, so elapsed time restarts from now.
     */
    override fun invoke(s: ConnState): ConnState =
        s.copy(status = ConnStatus.CONNECTED, connectedSince = now, message = null)
}
