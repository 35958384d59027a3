/*
 * Tests the tunnel's building blocks one at a time. These are the Xray config built from a link or
 * a full JSON profile, the choice of a working bypass strategy against real loopback ports, the
 * byte-rate throttle on a real socket pair, and the grading of ping samples. Each test feeds known
 * input and compares exact output values.
 */
package net.garvavik.android.core

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import net.garvavik.android.Prefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelRulesTest {
    /**
     * Reads the JSON array under key as a list of objects; org.json throws if the key is missing
     * or an item is not an object.
     */
    private fun JSONObject.arr(key: String) = getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun xrayConfigAddsDnsAdBlockAndLanShareOnlyWhenAsked() {
        // The share inbound's account comes from these stored values, as the check on "lan" below
        // shows.
        Prefs.shareUser = "lan"
        Prefs.sharePass = "secret"
        val link = "vless://id-1@[2001:db8::1]:8443?security=tls&sni=cdn.example&type=ws&path=%2Fws#DE"
        val on = JSONObject(XrayConfig.build(link, dns = "https://dns.example/q", adBlock = true, shareLan = true))
        val peer = on.arr("outbounds")[0].getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        // The brackets around the IPv6 host are stripped and the port is read as a number.
        assertEquals("2001:db8::1" to 8443, peer.getString("address") to peer.getInt("port"))
        // The proxy stays the first outbound, which Xray uses when no rule matches.
        assertEquals("proxy", on.arr("outbounds")[0].getString("tag"))
        // The TLS settings carry no allowInsecure key at all.
        assertFalse(on.arr("outbounds")[0].getJSONObject("streamSettings").getJSONObject("tlsSettings").has("allowInsecure"))
        // With ad blocking on, the ad rule comes first and sends its matches to an outbound using
        // the blackhole protocol.
        val rule = on.getJSONObject("routing").arr("rules")[0]
        assertEquals("geosite:category-ads-all", rule.getJSONArray("domain").getString(0))
        assertTrue(on.arr("outbounds").any { it.optString("tag") == rule.getString("outboundTag") && it.getString("protocol") == "blackhole" })
        assertEquals("https://dns.example/q", on.getJSONObject("dns").getJSONArray("servers").getString(0))
        val ins = on.arr("inbounds").associateBy { it.getString("tag") }
        assertEquals("127.0.0.1", ins.getValue("socks").getString("listen"))
        // SOCKS listens on loopback only, while the share inbound listens on every interface at
        // SHARE_PORT.
        assertEquals(XrayConfig.SHARE_PORT to "0.0.0.0", ins.getValue("share").let { it.getInt("port") to it.getString("listen") })
        assertEquals("lan", ins.getValue("share").getJSONObject("settings").getJSONArray("accounts").getJSONObject(0).getString("user"))

        // With no options, only the socks and http inbounds appear, there is no dns block and the
        // rule list is empty.
        val off = JSONObject(XrayConfig.build(link))
        assertEquals(listOf("socks", "http"), off.arr("inbounds").map { it.getString("tag") })
        assertFalse(off.has("dns"))
        assertEquals(0, off.getJSONObject("routing").getJSONArray("rules").length())

        // A full JSON profile keeps its DNS after ours, its rules follow every platform inbound,
        // and a taken blackhole tag is not reused.
        val json = """{"inbounds":[{"tag":"socks","port":1}],"dns":{"servers":["8.8.8.8"]},
            "outbounds":[{"tag":"proxy","settings":{"vnext":[{"address":"h","port":1}]}},{"tag":"eldenping-adblock"}],
            "routing":{"rules":[{"inboundTag":["socks"],"outboundTag":"proxy"}]}}"""
        val j = JSONObject(XrayConfig.build(json, dns = "1.1.1.1", adBlock = true, shareLan = true))
        assertEquals(listOf("1.1.1.1", "8.8.8.8"), j.getJSONObject("dns").getJSONArray("servers").let { s -> (0 until s.length()).map { s.getString(it) } })
        val rules = j.getJSONObject("routing").arr("rules")
        // The profile already has an outbound tagged eldenping-adblock, so the new blackhole takes
        // that tag with -2 appended.
        assertEquals("eldenping-adblock-2", rules[0].getString("outboundTag"))
        // The profile's rule for socks is widened to every platform inbound, share included, so
        // traffic from any of them takes the same route.
        assertEquals("""["socks","http","share"]""", rules[1].getJSONArray("inboundTag").toString())
        // A link with no id and no host is rejected.
        assertThrows(IllegalArgumentException::class.java) { XrayConfig.build("vless://@:443") }
    }

    @Test
    fun bypassEnginePicksStrategyWhosePeerAnswers() {
        // The live listener accepts each connection and closes it at once, which is enough for a
        // strategy to count as answering.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { live ->
            thread(isDaemon = true) { while (!live.isClosed) runCatching { live.accept().close() } }
            // A port taken from a socket that is already closed, so connections to it are refused.
            val dead = ServerSocket(0).use { it.localPort }
            val base = XrayConfig.build("vless://id@127.0.0.1:$dead?security=tls&sni=a.example")
            val profile = BypassEngine.parseProfile("""{"ports":[$dead,${live.localPort}],"sni":["b.example"]}""")
            val matrix = BypassEngine.buildMatrix(profile, spoofSweep = true)
            // For two ports, one extra SNI and the spoof sweep, the test pins the strategy count
            // at 20.
            assertEquals(20, matrix.size)
            // Only strategies on the live port can answer, and the one picked is the frag-noise
            // strategy on that port.
            val working = runBlocking { BypassEngine.pickWorking(base, matrix) }!!
            assertEquals(BypassEngine.Strategy("frag-noise", live.localPort, null), working)
            assertEquals(live.localPort, runBlocking { BypassEngine.pickBest(base, matrix) }?.port)
            // The strategy that just failed is left out of the next rotation.
            assertFalse(BypassEngine.buildMatrix(profile, exclude = working.key, spoofSweep = true).contains(working))
            // A panel profile that says disabled gives no profile; anchors replace the sweep.
            assertNull(BypassEngine.parseProfile("""{"enabled":false,"ports":[443]}"""))
            // The repeated anchor address collapses to one, so the matrix is a single strategy
            // using it.
            val anchored = BypassEngine.parseProfile("""{"connect_ip":["10.0.0.1","10.0.0.1"],"ports":[443]}""")
            assertEquals(listOf(BypassEngine.Strategy("off", null, null, "10.0.0.1")), BypassEngine.buildMatrix(anchored, spoofSweep = true))
            assertEquals("10.0.0.1", BypassEngine.spoofInitial(anchored)?.ip)
        }
    }

    @Test
    fun throttleCapsTheRateAndTakesANewRateMidStream() {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { sink ->
            val received = AtomicLong()
            // Counts every byte the sink reads, so send can tell when all of a write has arrived.
            thread(isDaemon = true) {
                runCatching {
                    sink.accept().getInputStream().use { i ->
                        val buf = ByteArray(65536)
                        while (true) { val n = i.read(buf); if (n < 0) break; received.addAndGet(n.toLong()) }
                    }
                }
            }
            // A port that was free a moment ago, used as the throttle's listen port.
            val listen = ServerSocket(0).use { it.localPort }
            val t = Throttle()
            // The rate comes first, in bytes per second, then the port to listen on and the port
            // to forward to.
            t.start(100_000, listen, sink.localPort)
            Socket("127.0.0.1", listen).use { s ->
                val out = s.getOutputStream()
                // Returns the milliseconds from the write until the sink has counted all n bytes.
                fun send(n: Int): Long {
                    val goal = received.get() + n
                    val t0 = System.nanoTime()
                    out.write(ByteArray(n)); out.flush()
                    while (received.get() < goal) Thread.sleep(5)
                    return (System.nanoTime() - t0) / 1_000_000
                }
                // A 256 KiB burst passes at once; the next 150 kB take 1.5 s at 100 kB/s.
                val slow = send(262_144 + 150_000)
                assertTrue("took $slow ms", slow in 1_200..5_000)
                // A new rate on the running throttle: 1,000,000 bytes at 5,000,000 B/s need about
                // 0.2 s, checked against 2 s.
                t.setRate(5_000_000)
                val fast = send(1_000_000)
                assertTrue("took $fast ms", fast < 2_000)
            }
            t.stop()
            // Stopped, nothing listens there: the port binds again. (A connect to a just-freed port
            // could pick that port as its own source and meet itself.)
            ServerSocket().use { it.reuseAddress = true; it.bind(InetSocketAddress("127.0.0.1", listen)) }
        }
    }

    @Test
    fun qualityGradesByLossThenPing() {
        // Only answered samples make the jitter; the ping is the latest answer.
        assertEquals(ConnQuality(110, 15, 25, "excellent"), Quality.summarize(listOf(100, null, 120, 110)))
        // Answers 600 and 700 give jitter 100 and no loss, and the 700 ms ping grades it fair.
        assertEquals(ConnQuality(700, 100, 0, "fair"), Quality.summarize(listOf(600, 700)))
        assertEquals("poor", Quality.summarize(listOf(1200)).grade)
        // One loss in three grades poor even with a 100 ms ping.
        assertEquals("poor", Quality.summarize(listOf(100, null, 100)).grade)
        // Heavy loss is never graded by its ping.
        assertEquals(ConnQuality(90, null, 66, "none"), Quality.summarize(listOf(null, null, 90)))
        // No samples give the default summary.
        assertEquals(ConnQuality(), Quality.summarize(emptyList()))
    }
}
