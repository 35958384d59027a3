// Stand-in for libv2ray.Libv2ray, the entry points of the native Xray core library (libv2ray),
// which can't be had here. The delay probe really times a TCP connect to the config's proxy peer.
package libv2ray

import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

object Libv2ray {
    /**
     * Does nothing in this stub; the library takes the core's asset path and key here.
     */
    fun initCoreEnv(envPath: String, key: String) {}

    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)

    /** Milliseconds to connect to the proxy peer of [configContent]; -1 when that fails. */
    fun measureOutboundDelay(configContent: String, url: String): Long = try {
        val outs = JSONObject(configContent).getJSONArray("outbounds")
        // The "proxy" outbound, else the first one with a peer (vnext for vless/vmess, servers
        // for the others).
        val peers = (0 until outs.length()).map { outs.getJSONObject(it) }
            .sortedBy { if (it.optString("tag") == "proxy") 0 else 1 }
            .mapNotNull { o ->
                val s = o.optJSONObject("settings")
                (s?.optJSONArray("vnext") ?: s?.optJSONArray("servers"))?.optJSONObject(0)
            }
        val peer = peers.first()
        val t0 = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(peer.getString("address"), peer.getInt("port")), 5000) }
        // A real probe (an HTTP request through the proxy) never succeeds in 0 ms, and callers
        // drop 0 as bogus; a loopback connect can take less than 1 ms.
        ((System.nanoTime() - t0) / 1_000_000L).coerceAtLeast(1L)
    } catch (_: Exception) {
        -1L
    }
}
