package net.garvavik.android.core

/**
 * Defaults describe the idle state; connectedSince and exitIp stay null until a connection exists.
 */
data class ConnState(
    val status: ConnStatus = ConnStatus.DISCONNECTED,
    val serverId: Int? = null,
    val serverName: String? = null,
    val message: String? = null,
    val totalUp: Long = 0,
    val totalDown: Long = 0,
    val rateUp: Long = 0,
    val rateDown: Long = 0,
    val speedLimitKbps: Int = 0,
    val connectedSince: Long? = null,
    val exitIp: String? = null,
    val kicked: Boolean = false,
    /** Device currently has no usable network. */
    val networkDown: Boolean = false,
    /** Connection-quality snapshot (ping/jitter/loss). */
    val quality: ConnQuality? = null,
)
