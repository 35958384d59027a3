package net.garvavik.android.core

import net.garvavik.android.net.ApiClient
import net.garvavik.android.net.disconnectSession
import net.garvavik.android.net.heartbeat

/**
 * Push the final usage delta (only if there is one), then close the session.
 * Failures of either call are swallowed; the result of the disconnect is returned.
 */
internal suspend fun heartbeatThenDisconnect(dUp: Long, dDown: Long): Result<Unit> {
    // A heartbeat failure is discarded so the disconnect below still runs.
    runCatching {
        if (dUp > 0 || dDown > 0) ApiClient.heartbeat(dUp, dDown)
    }
    // Only the disconnect outcome reaches the caller.
    return runCatching { ApiClient.disconnectSession() }
}
