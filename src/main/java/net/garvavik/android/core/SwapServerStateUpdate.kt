package net.garvavik.android.core

/**
 * Server swapped mid-session: point the state at the new server and clear the exit IP.
 */
internal fun swapServerStateUpdate(service: V2RayVpnService): (ConnState) -> ConnState =
    {
        it.copy(
            status = ConnStatus.CONNECTED, serverId = service.serverId, serverName = service.serverName,
            pendingServerId = null, speedLimitKbps = service.speedLimitKbps, exitIp = null,
        )
    }
