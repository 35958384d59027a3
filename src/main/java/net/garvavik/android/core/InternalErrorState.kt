/*
 * Switches status to ERROR with message "internal_error", keeping revoked and every other field.
 */
package net.garvavik.android.core

internal object InternalErrorState : (ConnState) -> ConnState {
    override fun invoke(it: ConnState): ConnState =
        it.copy(
            status = ConnStatus.ERROR,
            message = "internal_error",
        )
}
