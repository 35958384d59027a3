package net.garvavik.android.net

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.core.XrayConfig
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer

/**
 * Download-only speed test through the tunnel: a timed download over the local HTTP proxy inbound,
 * the way [ExitIp] reaches out, so it measures the VPN path rather than the direct one.
 */
object SpeedTest {
    // 10 MB of test data; the read stops early at MAX_MS so a slow link still ends in time.
    private const val DOWNLOAD_URL = "https://speed.cloudflare.com/__down?bytes=10000000"
    private const val MAX_MS = 10_000L

    /** OkHttp client via the loopback HTTP inbound, which requires proxy authentication. */
    private fun tunnelClient(): OkHttpClient {
        val cred = Credentials.basic(XrayConfig.HTTP_USER, XrayConfig.HTTP_PASS)
        return OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", XrayConfig.HTTP_PORT)))
            .proxyAuthenticator { _, r ->
                r.request.newBuilder().header("Proxy-Authorization", cred).build()
            }
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Download speed in megabits per second. Throws when the tunnel or the test host can't be
     * reached or sends nothing; the caller turns that into "no result".
     */
    suspend fun downloadMbps(): Double = withContext(Dispatchers.IO) {
        tunnelClient().newCall(Request.Builder().url(DOWNLOAD_URL).build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("speed test: HTTP ${r.code}")
            val src = r.body?.source() ?: throw IOException("speed test: no body")
            // Timed from the first body byte on, so connection setup doesn't count as slow transfer.
            val t0 = System.nanoTime()
            val sink = Buffer()
            var total = 0L
            while (true) {
                val n = src.read(sink, 64 * 1024L)
                if (n == -1L) break
                total += n
                // The bytes are only counted, never kept.
                sink.clear()
                if ((System.nanoTime() - t0) / 1_000_000L >= MAX_MS) break
            }
            val seconds = (System.nanoTime() - t0) / 1e9
            if (total == 0L || seconds <= 0.0) throw IOException("speed test: no data")
            total * 8 / seconds / 1_000_000.0
        }
    }
}
