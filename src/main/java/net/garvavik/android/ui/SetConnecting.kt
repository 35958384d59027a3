/*
 * State transition to CONNECTING for the given server id and name, clearing any earlier message
 * and the revoked flag.
 */
package net.garvavik.android.ui

internal class SetConnecting(private val id: Int, private val nm: String) : (net.garvavik.android.core.ConnState) -> net.garvavik.android.core.ConnState {
    override fun invoke(it: net.garvavik.android.core.ConnState) = it.copy(
        status = net.garvavik.android.core.ConnStatus.CONNECTING, serverId = id, serverName = nm,
        message = null, revoked = false)
}
