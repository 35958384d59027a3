/*
 * Maps one tap to a disconnect or a connect, based on the connection status, and does nothing
 * while resolving is set.
 */
package net.garvavik.android.ui

import net.garvavik.android.core.ConnStatus
import net.garvavik.android.data.ServerPublic

internal class ConnectToggleAction(
    private val resolving: Boolean,
    private val status: ConnStatus,
    private val onDisconnect: () -> Unit,
    private val vm: AppViewModel,
    private val onConnect: (ServerPublic) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (resolving) return
        // Any other status falls to the empty branch, so the tap is ignored.
        when (status) {
            ConnStatus.CONNECTED -> onDisconnect()
            ConnStatus.DISCONNECTED, ConnStatus.ERROR -> startConnect(vm, onConnect)
            else -> {}
        }
    }
}
