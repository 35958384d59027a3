package net.garvavik.android.core

/** Run another failover attempt on the service. */
internal suspend fun failoverProbeRetry(service: V2RayVpnService) {
    // Same call as failoverProbe; retries are counted by the caller, not here.
    service.attemptFailover()
}
