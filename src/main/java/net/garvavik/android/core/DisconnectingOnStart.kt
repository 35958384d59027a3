/*
 * Moves the state to DISCONNECTING and copies every other field unchanged.
 */
package net.garvavik.android.core

internal object DisconnectingOnStart : (ConnState) -> ConnState {
    override fun invoke(it: ConnState): ConnState =
        it.copy(status = ConnStatus.DISCONNECTING)
}
