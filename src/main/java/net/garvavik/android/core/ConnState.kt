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
    /** The panel revoked this session (an ERROR that is not a plain kick). */
    val revoked: Boolean = false,
    /** The proxy peer in use, when known. */
    val endpoint: String? = null,
    /** A failover has started in this session. */
    val failingOver: Boolean = false,
    /** A failover attempt is running. */
    val failoverPending: Boolean = false,
    /** Extra progress text beside the status (e.g. an anti-censorship rotation). */
    val detail: String? = null,
    /** The server a failover is moving to. */
    val pendingServerId: Int? = null,
)
