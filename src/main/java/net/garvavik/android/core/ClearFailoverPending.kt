/*
 * Returns a copy of ConnState with only failoverPending reset.
 */
package net.garvavik.android.core

/** Clear the failover-pending flag. */
internal data object ClearFailoverPending : (ConnState) -> ConnState {
    /**
     * Idempotent, so repeated applies are harmless.
     */
    override fun invoke(s: ConnState): ConnState = s.copy(failoverPending = false)
}
