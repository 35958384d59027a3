// Stand-in for libv2ray.CoreController of the native Xray core library (libv2ray), which can't be
// had here. It runs no proxy: it checks the config, keeps running/stopped and counts no traffic.
package libv2ray

import org.json.JSONObject

class CoreController internal constructor(private val handler: CoreCallbackHandler) {
    @Volatile var isRunning: Boolean = false
        private set

    /** Refuses a config that is not a JSON object with outbounds, as the core would. */
    fun startLoop(configContent: String, tunFd: Int) {
        val outbounds = runCatching { JSONObject(configContent).optJSONArray("outbounds") }.getOrNull()
        if (outbounds == null || outbounds.length() == 0) throw Exception("invalid config")
        isRunning = true
        handler.startup()
    }

    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        handler.shutdown()
    }

    /** Bytes moved through outbound [tag] in [direct] ("uplink"/"downlink") since the last query. */
    fun queryStats(tag: String, direct: String): Long = 0
}
