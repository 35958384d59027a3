package net.garvavik.android.core

/** Run a failover attempt on the service. */
internal suspend fun failoverProbe(service: V2RayVpnService) {
    // Any exception from the attempt propagates to the caller's coroutine handler.
    service.attemptFailover()
}
