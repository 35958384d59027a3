package net.garvavik.android.core

/** Connect setup threw: surface the failure. */
internal class ConnectFailure(private val e: Throwable) : (ConnState) -> ConnState {
    /**
     * A throwable without a message falls back to "connect_failed", so message is never null here.
     */
    override fun invoke(s: ConnState): ConnState =
        s.copy(status = ConnStatus.ERROR, message = e.message ?: "connect_failed")
}
