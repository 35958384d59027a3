package net.garvavik.android.core

/**
 * After a strategy rotation: mark CONNECTED and clear message and detail
 * in the same edit.
 */
internal data object RotateToConnected : (ConnState) -> ConnState {
    /**
     * Clearing detail as well keeps no stale rotation text beside CONNECTED.
     */
    override fun invoke(s: ConnState): ConnState =
        s.copy(status = ConnStatus.CONNECTED, message = null, detail = null)
}
