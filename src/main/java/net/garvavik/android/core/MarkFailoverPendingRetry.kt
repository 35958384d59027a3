package net.garvavik.android.core

/** Mark that a failover is pending before a retried failover. */
internal data object MarkFailoverPendingRetry : (ConnState) -> ConnState {
    /**
     * Same edit as MarkFailoverPending, kept as its own object for the retry path.
     */
    override fun invoke(s: ConnState): ConnState = s.copy(failoverPending = true)
}
