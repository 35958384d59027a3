/*
 * Turns a failed failover attempt into an ERROR state, using the throwable's message or
 * "failover_failed" when it has none.
 */
package net.garvavik.android.core

internal class AttemptFailoverError(private val e: Throwable) : (ConnState) -> ConnState {
    override fun invoke(it: ConnState): ConnState = it.copy(
        status = ConnStatus.ERROR,
        message = e.message ?: "failover_failed",
    )
}
