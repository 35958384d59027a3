/*
 * Connection settings for one session; heartbeat defaults to 60 seconds, kind to "normal", bypass
 * to null.
 */
package net.garvavik.android.data

data class ConnectInfo(
    val config: String,
    val speedLimitKbps: Int,
    val heartbeatSeconds: Int = 60,
    val bypass: String? = null,
    val kind: String = "normal",
)
