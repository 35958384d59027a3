package net.garvavik.android.core

import kotlin.jvm.internal.Ref

/** Stamp the verified exit IP into the state (no-op when it's null, keeping whatever was there). */
private fun verifyExitIpStateUpdate(ip: Ref.ObjectRef<String?>): (ConnState) -> ConnState =
    { it.copy(exitIp = ip.element ?: it.exitIp) }
