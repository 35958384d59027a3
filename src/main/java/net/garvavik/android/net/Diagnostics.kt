/*
 * Runs a fixed series of network and device checks and turns each into a DiagResult row, for
 * display in the order added. run does the work on the IO dispatcher: panel and internet probes
 * come first, and the Date header captured from the panel feeds the later clock check. When the
 * tunnel is down, or no exit address is found, it stops early with a conflict row instead of
 * probing proxy ports, latency and leaks. tryOr wraps every risky call so that one failed check
 * yields a fallback row, not an exception.
 */
package net.garvavik.android.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.App
import net.garvavik.android.core.XrayConfig
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Connectivity diagnostics: a fixed sequence of checks (panel, internet, DNS, IPv6, version,
 * clock, local proxy ports, tunnel exit, latency, IP leak, conflicting VPNs), each reported
 * as one [DiagResult] row.
 */
object Diagnostics {

    /** Runs [block], returning [fallback] on any failure except cancellation. */
    private inline fun <T> tryOr(fallback: T, block: () -> T): T =
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates; every other failure
            // becomes the fallback.
            throw e
        } catch (e: Throwable) {
            fallback
        }

    /** Local build code, encoded as major * 10000 + minor * 100 + patch. */
    internal fun localUpdateCode(): Int {
        // For "2.5.4" this gives 2*10000 + 5*100 + 4 = 20504; a missing or non-numeric part counts
        // as 0.
        val parts = "2.5.4".split(".")
        return (parts.getOrNull(0)?.toIntOrNull() ?: 0) * 10_000 +
            (parts.getOrNull(1)?.toIntOrNull() ?: 0) * 100 +
            (parts.getOrNull(2)?.toIntOrNull() ?: 0)
    }

    /** Run the full diagnostics suite; safe to call from the Main dispatcher. */
    suspend fun run(connected: Boolean, exitIp: String?): List<DiagResult> =
        withContext(Dispatchers.IO) {
            val out = ArrayList<DiagResult>(14)
            // Bases are tried in order, and the loop stops at the first that returns any HTTP
            // response, even an error status, since only a thrown failure moves on to the next
            // base.
            val paths = ApiClient.panelBases()
            val canonical = paths.firstOrNull()
            var panelReachable = false
            var panelDetail = "unreachable"
            var panelDate: Long = 0
            // One client with 5-second connect and read timeouts is reused for the panel and
            // internet probes.
            val direct = directClient(5)
            for (base in paths) {
                if (tryOr(false) {
                        direct.newCall(
                            Request.Builder().url("$base/api/app/version?platform=android").build(),
                        ).execute().use { resp ->
                            panelReachable = true
                            // The first base is the primary one; any other answering is a backup.
                            panelDetail = if (base == canonical) "ok" else "ok (backup)"
                            // panelDate stays 0 when no base answered or the header is absent,
                            // which selects the "unknown" clock row below.
                            resp.headers.getDate("Date")?.let { panelDate = it.time }
                        }
                        true
                    }
                ) break
            }
            out.add(DiagResult("panel", panelReachable, panelDetail))

            val internet = tryOr(DiagResult("internet", false, "failed")) {
                val t = System.nanoTime()
                direct.newCall(
                    Request.Builder().url("https://www.gstatic.com/generate_204").build(),
                ).execute().use { resp ->
                    if (resp.code in 200..399) {
                        // Elapsed nanoseconds are divided down to whole milliseconds, e.g.
                        // 123_456_789 ns becomes "123 ms".
                        DiagResult("internet", true, "${(System.nanoTime() - t) / 1_000_000} ms")
                    } else {
                        DiagResult("internet", false, "http_${resp.code}")
                    }
                }
            }
            out.add(internet)

            out.add(tryOr(DiagResult("dns", false, "failed")) {
                // An unresolvable name throws and lands in the "failed" fallback row.
                val addrs = InetAddress.getAllByName("www.cloudflare.com")
                DiagResult("dns", addrs.isNotEmpty(), "${addrs.size} address(es)")
            })

            // This row always passes; only its detail tells whether IPv6 works. The system property
            // points the probe at another address (e.g. on a machine without outside access).
            val ipv6 = tcpOpen(System.getProperty("garvavik.ipv6.probe") ?: "2606:4700:4700::1111", 443, 4000)
            out.add(DiagResult("ipv6", true, if (ipv6) "available" else "not available (v4-only ISP)"))

            // A failed version lookup still passes, with detail "unknown".
            out.add(tryOr(DiagResult("version", true, "unknown")) {
                val v = ApiClient.getAppVersion()
                // Compared against 20504; a panel versionCode of 20600 makes ok false and reports
                // the newer name.
                val ok = v.versionCode <= localUpdateCode()
                DiagResult(
                    "version",
                    ok,
                    if (ok) "2.5.4 (latest)"
                    else "2.5.4 → ${v.versionName} available",
                )
            })

            // Device clock skew against the panel's Date header, when one was received.
            if (panelDate > 0) {
                // Positive skew means the device clock is ahead; integer division truncates, so a
                // clock 90.9 s ahead gives 90 and fails the 60-second limit.
                val skew = (System.currentTimeMillis() - panelDate) / 1000
                out.add(DiagResult("clock", abs(skew) <= 60,
                    if (abs(skew) <= 60) "in sync" else "off by ${skew}s — fix your clock"))
            } else {
                out.add(DiagResult("clock", true, "unknown (panel Date unavailable)"))
            }

            // Without a tunnel, the proxy-port, latency and leak checks are skipped, and only the
            // tunnel and conflict rows follow.
            if (!connected) {
                out.add(DiagResult("tunnel", false, "not_connected"))
                val other = detectOtherVpn()
                out.add(if (other != null)
                    DiagResult("conflict", false, "close the other VPN/proxy app ($other)")
                else
                    DiagResult("conflict", true, "none detected"))
                return@withContext out
            }

            // Our tunnel's local proxy ports.
            out.add(DiagResult("socks", tcpOpen("127.0.0.1", XrayConfig.SOCKS_PORT, 1500), "127.0.0.1:10808"))
            out.add(DiagResult("http", tcpOpen("127.0.0.1", XrayConfig.HTTP_PORT, 1500), "127.0.0.1:10809"))

            // A live lookup is preferred; the caller's exitIp is used only when the lookup yields
            // null, and an empty caller value is treated as null.
            val exit = tryOr<String?>(null) { ExitIp.fetch() } ?: exitIp?.ifEmpty { null }
            out.add(DiagResult("tunnel", !exit.isNullOrEmpty(), exit ?: "no ip"))
            // With no exit address there is nothing to measure latency or leaks against, so the
            // run ends here.
            if (exit.isNullOrEmpty()) {
                out.add(DiagResult("conflict", true, "none (this app holds the VPN slot)"))
                return@withContext out
            }

            val lat = tryOr<Int?>(null) { ExitIp.latency() }
            out.add(DiagResult("latency", lat != null, if (lat != null) "$lat ms" else "no response"))

            // Leak check: a direct address equal to the tunnel's exit address is reported as a leak.
            val direct2 = tryOr<String?>(null) { ExitIp.directIp() }
            // A failed direct lookup passes as inconclusive rather than failing the leak row.
            out.add(if (direct2 == null)
                DiagResult("ipleak", true, "inconclusive")
            else if (direct2 == exit)
                DiagResult("ipleak", false, "LEAK · $direct2")
            else
                DiagResult("ipleak", true, "protected · $exit"))
            out.add(DiagResult("conflict", true, "none (this app holds the VPN slot)"))
            out
        }

    /**
     * Checks are ordered: a VPN-transport network anywhere wins, then the SOCKS port, then the
     * HTTP port. It is called only when not connected, so a listener on these ports is read as
     * another app.
     */
    internal fun detectOtherVpn(): String? = tryOr<String?>(null) {
        val cm = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A network whose capabilities cannot be read counts as no VPN, so the other networks are
        // still checked.
        val tunnel = cm.allNetworks.any { n ->
            tryOr(false) { cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true }
        }
        when {
            tunnel -> "a VPN tunnel is up"
            tcpOpen("127.0.0.1", XrayConfig.SOCKS_PORT, 400) -> "port 10808 taken"
            tcpOpen("127.0.0.1", XrayConfig.HTTP_PORT, 400) -> "port 10809 taken"
            else -> null
        }
    }

    internal fun tcpOpen(host: String, port: Int, timeoutMs: Int): Boolean = tryOr(false) {
        // The connect either succeeds within timeoutMs or throws (refused, timeout, bad host),
        // which tryOr maps to false; use closes the socket either way.
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        true
    }

    /**
     * Each timeout applies separately to connecting and to each read, not to the whole call.
     */
    internal fun directClient(timeoutSec: Long): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(timeoutSec, TimeUnit.SECONDS)
            .readTimeout(timeoutSec, TimeUnit.SECONDS)
            .build()
}
