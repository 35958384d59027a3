/*
 * Carries a validity flag, optional reason and speed limit, and an interval defaulting to 60
 * seconds.
 */
package net.garvavik.android.data

data class HeartbeatResult(
    val valid: Boolean,
    val reason: String?,
    val speedLimitKbps: Int?,
    val heartbeatSeconds: Int = 60,
)
