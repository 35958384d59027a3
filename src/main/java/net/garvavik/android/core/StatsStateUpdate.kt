package net.garvavik.android.core

/**
 * A fresh stats sample arrived from the service: replace the byte counters and rates, but only
 * while still CONNECTED.
 */
internal fun statsStateUpdate(
    service: V2RayVpnService,
    rUp: Long,
    rDown: Long,
): (ConnState) -> ConnState =
    {
        if (it.status != ConnStatus.CONNECTED) it else it.copy(
            totalUp = service.totalUp, totalDown = service.totalDown, rateUp = rUp, rateDown = rDown,
        )
    }
