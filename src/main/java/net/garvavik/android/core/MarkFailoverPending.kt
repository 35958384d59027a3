package net.garvavik.android.core

/** Mark that a failover is pending. */
internal data object MarkFailoverPending : (ConnState) -> ConnState {
    /**
     * Setting true again is harmless: the edit gives the same result when repeated.
     */
    override fun invoke(s: ConnState): ConnState = s.copy(failoverPending = true)
}
