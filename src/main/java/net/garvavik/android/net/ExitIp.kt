package net.garvavik.android.net

import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.core.XrayConfig
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Determines the tunnel's exit IP through the local HTTP proxy inbound (127.0.0.1:10809).
 *
 * Strategy of [fetch]:
 * 1) cloudflare-trace (plain text);
 * 2) fallback — public IP chain (ipify / ifconfig.me / icanhazip).
 */
object ExitIp {
    private const val LIVE_URL = "http://www.gstatic.com/generate_204"

    // Endpoints that answer with the caller's IP as plain text (ipify/ifconfig.me/icanhazip).
    internal val PROVIDERS = listOf(
        "https://api.ipify.org/",
        "https://ifconfig.me/ip",
        "https://icanhazip.com/",
    )

    /**
     * Bounded read of an HTTP body: at most [max] bytes are buffered and decoded, so an
     * endless response can't force a large allocation.
     */
    private fun boundedBody(res: Response, max: Long = 4096): String? {
        val src = res.body?.source() ?: return null
        // Asking for max bytes loads at most that much into the buffer, but a short body is simply
        // buffered to its end.
        src.request(max) // request() returns false (no throw) when the source ends first
        // The buffer may hold more than max after request(), so the read is clamped; with a
        // 100-byte body it reads 100, and with a large one it reads 4096.
        return src.buffer.readUtf8(minOf(src.buffer.size, max))
    }

    /** OkHttp client via the local HTTP proxy inbound, which requires proxy authentication. */
    private fun tunnelClient(timeoutSec: Long): OkHttpClient {
        val cred = Credentials.basic("<proxy-user>", "<proxy-password>")
        return OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", XrayConfig.HTTP_PORT)))
            .proxyAuthenticator { _, r ->
                r.request.newBuilder().header("Proxy-Authorization", cred).build()
            }
            .connectTimeout(timeoutSec, TimeUnit.SECONDS)
            .readTimeout(timeoutSec, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Tunnel-alive check: a request to [LIVE_URL] through the tunnel gets an answer with
     * a 2xx or 3xx code; any exception means the tunnel is dead.
     */
    suspend fun alive(): Boolean = withContext(Dispatchers.IO) {
        try {
            // The longer 10s timeout is used because a false result means the tunnel is reported
            // dead.
            tunnelClient(10).newCall(Request.Builder().url(LIVE_URL).build())
                .execute().use { it.code in 200..399 }
        } catch (_: Exception) { false }
    }

    /**
     * Own public IP over the DIRECT path (separate short-timeout OkHttpClient WITHOUT the
     * inbound proxy). Same providers as [fetch], but with a short timeout of 6s.
     */
    suspend fun directIp(): String? = withContext(Dispatchers.IO) {
        // This client has no proxy set, so the request goes out over the direct path rather than
        // through the local inbound.
        val c = OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build()
        // Providers are tried in list order and the first usable answer wins; if all fail the
        // result is null.
        for (url in PROVIDERS) {
            try {
                val ip = c.newCall(Request.Builder().url(url).build()).execute().use { r ->
                    if (!r.isSuccessful) return@use null
                    // 45 characters is the longest textual IP address (IPv6 with an embedded IPv4
                    // tail), so longer bodies are rejected as not being an IP.
                    boundedBody(r)?.trim().takeIf { !it.isNullOrEmpty() && it.length <= 45 }
                }
                if (ip != null) return@withContext ip
            } catch (_: Exception) { /* next provider */ }
        }
        null
    }

    /**
     * Tunnel RTT: wall-clock of ONE light tunnel probe (LIVE_URL via the inbound,
     * 2xx/3xx) in ms; null — dead.
     */
    suspend fun latency(): Int? = withContext(Dispatchers.IO) {
        try {
            // The timer starts before the client is built and the call made, so the figure
            // includes connection setup.
            val t0 = System.nanoTime()
            tunnelClient(timeoutSec = 5).newCall(Request.Builder().url(LIVE_URL).build())
                .execute().use { if (it.code in 200..399) ((System.nanoTime() - t0) / 1_000_000L).toInt() else null }
        } catch (_: Exception) { null }
    }

    /** Exit IP over the TUNNEL (via the inbound). null — unavailable. */
    suspend fun fetch(): String? = withContext(Dispatchers.IO) {
        val c = tunnelClient(timeoutSec = 8)
        // `runCatching` catches any Throwable here, not only Exception;
        // boundedBody caps the body at 4 KiB (above).
        val cf = runCatching {
            // The trace body is key=value lines; only the ip= line is used.
            c.newCall(Request.Builder().url("https://www.cloudflare.com/cdn-cgi/trace").build())
                .execute().use { r ->
                    if (!r.isSuccessful) return@use null
                    boundedBody(r)?.lineSequence()?.firstOrNull { it.startsWith("ip=") }
                        ?.removePrefix("ip=")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 45 }
                }
        }.getOrNull()
        // The trace answer is preferred, and the provider chain runs only when it gave nothing.
        if (cf != null) return@withContext cf
        // The same tunnel client is reused, so the fallback still measures the exit IP rather than
        // the direct one.
        for (url in PROVIDERS) {
            try {
                val ip = c.newCall(Request.Builder().url(url).build()).execute().use { r ->
                    if (!r.isSuccessful) return@use null
                    boundedBody(r)?.trim().takeIf { !it.isNullOrEmpty() && it.length <= 45 }
                }
                if (ip != null) return@withContext ip
            } catch (_: Exception) { /* next */ }
        }
        null
    }
}
