package net.garvavik.android.core

import net.garvavik.android.net.ExitIp

/** Does an observable internet exit IP exist via the tunnel? */
internal suspend fun exitIpAlive(): Boolean =
    ExitIp.alive()
