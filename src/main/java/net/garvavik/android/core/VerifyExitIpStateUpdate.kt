package net.garvavik.android.core

/** Stamp the verified exit IP into the state (no-op when it's null, keeping whatever was there). */
internal fun verifyExitIpStateUpdate(ip: String?): (ConnState) -> ConnState =
    { it.copy(exitIp = ip ?: it.exitIp) }
