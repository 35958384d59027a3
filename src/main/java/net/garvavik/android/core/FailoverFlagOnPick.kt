/*
 * Raises the failingOver flag and changes no other field of the state.
 */
package net.garvavik.android.core

internal object FailoverFlagOnPick : (ConnState) -> ConnState {
    override fun invoke(it: ConnState): ConnState = it.copy(failingOver = true)
}
