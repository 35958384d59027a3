package net.garvavik.android.core

/**
 * Generic error state used when no specific message applies.
 */
private object InternalErrorState : (ConnState) -> ConnState {
    override fun invoke(it: ConnState): ConnState =
        it.copy(
            status = ConnStatus.ERROR,
            message = "internal_error",
        )
}
