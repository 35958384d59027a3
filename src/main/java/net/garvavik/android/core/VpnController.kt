/*
 * Keeps the single current ConnState in a StateFlow; callers change it only through reducers or
 * reset.
 */
package net.garvavik.android.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** ---------------- Controller (holds the current connection state) ---------------- */

object VpnController {
    private val _state = MutableStateFlow(ConnState())
    val state: StateFlow<ConnState> = _state.asStateFlow()

    /**
     * Returning an equal state emits nothing, since StateFlow skips equal values.
     */
    fun update(reduce: (ConnState) -> ConnState) {
        _state.value = reduce(_state.value)
    }

    fun reset() {
        _state.value = ConnState()
    }
}
