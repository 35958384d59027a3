package net.garvavik.android.core

import java.net.URLDecoder
import net.garvavik.android.Prefs
import org.json.JSONArray
import org.json.JSONObject

/**
 * vless:// link (or a full Xray JSON) → the Xray JSON the app runs.
 * Accepted formats:
 *  1) vless:// link, supports tls/reality and ws/grpc/xhttp transports.
 *  2) complete JSON config: its inbounds are replaced by the platform ones.
 */
object XrayConfig {

    const val SOCKS_PORT = 10808
    const val HTTP_PORT = 10809
    const val SHARE_PORT = 8889
    // Credentials of the loopback HTTP inbound.
    const val HTTP_USER = "elden"
    const val HTTP_PASS = "ep-probe-9f3a2c"

    /**
     * SOCKS inbound on 127.0.0.1 with UDP enabled and no auth. Loopback only,
     * so devices on the LAN can't reach it.
     */
    private fun socksInbound(socksPort: Int) = JSONObject()
        .put("tag", "socks")
        .put("port", socksPort)
        .put("listen", "127.0.0.1")
        .put("protocol", "socks")
        .put("settings", JSONObject().put("udp", true).put("auth", "noauth"))
        // Dest-override so domain-based routing also matches SOCKS traffic.
        .put("sniffing", JSONObject().put("enabled", true)
            .put("destOverride", JSONArray().put("http").put("tls").put("quic")))

    private fun httpInbound() = JSONObject()
        .put("tag", "http")
        .put("port", HTTP_PORT)
        .put("listen", "127.0.0.1")
        .put("protocol", "http")
        .put("settings", JSONObject()
            .put("accounts", JSONArray().put(
                JSONObject().put("user", HTTP_USER).put("pass", HTTP_PASS))))

    /**
     * LAN-shared HTTP proxy port. Unlike the loopback inbounds this one binds
     * 0.0.0.0 and is only declared when LAN sharing is enabled. When the user
     * sets a share username+password it is bound as a password-authed account;
     * otherwise it stays open.
     */
    private fun shareInbound(): JSONObject {
        val ib = JSONObject().put("allowTransparent", false)
        val user = Prefs.shareUser
        val pass = Prefs.sharePass
        if (user.isNotEmpty() && pass.isNotEmpty()) {
            ib.put("accounts", JSONArray().put(
                JSONObject().put("user", user).put("pass", pass)))
        }
        return JSONObject()
            .put("tag", "share")
            .put("port", SHARE_PORT)
            .put("listen", "0.0.0.0")
            .put("protocol", "http")
            .put("settings", ib)
    }

    // Platform inbounds appended to a user JSON: loopback SOCKS + HTTP by
    // default, plus the LAN-wide HTTP proxy only when sharing is enabled.
    private fun platformInbounds(socksPort: Int, shareLan: Boolean = false): JSONArray {
        val a = JSONArray().put(socksInbound(socksPort)).put(httpInbound())
        if (shareLan) a.put(shareInbound())
        return a
    }

    private fun dnsSection(dns: String) = JSONObject()
        .put("servers", JSONArray().put(dns))
        .put("queryStrategy", "UseIP")

    data class ParsedVless(
        val uuid: String,
        val address: String,
        val port: Int,
        val params: Map<String, String>,
        val name: String,
    )

    /**
     * Falls back to the raw text when the escapes are malformed. URLDecoder also turns '+' into a
     * space, so names and values get form decoding.
     */
    private fun dec(s: String): String = try {
        URLDecoder.decode(s, "UTF-8")
    } catch (_: Exception) {
        s
    }

    /**
     * vless parser: bracketed IPv6 [addr]:port, the last '@' separates the user part,
     * anything after '/' following the host is dropped before host:port is split.
     * The port falls back to 443 when missing or not a number.
     */
    fun parseVless(link: String): ParsedVless {
        // The '#' name is cut off before the '?' query, and the query before the '@' search, so a
        // '?' or '@' inside the name or a parameter value can't move those splits.
        var s = link.trim()
        val schemeIdx = s.indexOf("://")
        if (schemeIdx >= 0) s = s.substring(schemeIdx + 3)
        var name = ""
        val h = s.indexOf('#')
        if (h >= 0) {
            name = dec(s.substring(h + 1))
            s = s.substring(0, h)
        }
        val params = mutableMapOf<String, String>()
        val q = s.indexOf('?')
        if (q >= 0) {
            val qs = s.substring(q + 1)
            s = s.substring(0, q)
            for (pair in qs.split("&")) {
                if (pair.isEmpty()) continue
                val eq = pair.indexOf('=')
                val k = dec(if (eq >= 0) pair.substring(0, eq) else pair)
                val v = dec(if (eq >= 0) pair.substring(eq + 1) else "")
                // A key repeated in the query keeps its last value. A key without '=' maps to "".
                params[k] = v
            }
        }
        val at = s.lastIndexOf('@') // the last '@' separates the user part
        // With no '@' the uuid comes out empty, and buildFromLink rejects the link as
        // invalid_config.
        val userRaw = if (at >= 0) s.substring(0, at) else ""
        if (at >= 0) s = s.substring(at + 1)
        val slash = s.indexOf('/')
        if (slash >= 0) s = s.substring(0, slash)
        var address = s
        var port = 443
        // Example: "id@[2001:db8::1]:8443/path" gives address "2001:db8::1" and port 8443. With no
        // ']' the whole text, bracket included, stays the address.
        if (s.startsWith("[")) {
            val rb = s.indexOf(']')
            address = if (rb > 0) s.substring(1, rb) else s
            val rest = if (rb > 0) s.substring(rb + 1) else ""
            if (rest.startsWith(":")) rest.substring(1).toIntOrNull()?.let { port = it }
        } else {
            val c = s.lastIndexOf(':')
            if (c >= 0) {
                address = s.substring(0, c)
                s.substring(c + 1).toIntOrNull()?.let { port = it }
            }
        }
        return ParsedVless(dec(userRaw), address, port, params, name)
    }

    /** A config is treated as JSON when it starts with `{`. */
    private fun isJsonConfig(config: String): Boolean =
        config.trimStart().startsWith("{")

    /**
     * Produces the JSON core config with the DPI-bypass strategy ([preset]) applied.
     * [port] / [sni] / [ip]: replace the peer port, the TLS/REALITY serverName and the
     *  peer address. Null values are left untouched.
     * Presets (a freedom outbound linked through dialerProxy):
     *  - "packets:length:interval": `fragment` with those values.
     *  - "noise": `noises` (UDP/QUIC noise).
     *  - "frag-noise": both, with a default fragment.
     * No dialer is added for "" / "off" / unknown values. Returns [configJson]
     * unchanged when it has no outbounds or no proxy outbound.
     */
    fun applyStrategy(configJson: String, preset: String, port: Int?, sni: String?,
                      ip: String? = null): String {
        // An unparsable configJson throws JSONException here; it is not returned unchanged.
        val root = JSONObject(configJson)
        val outs = root.optJSONArray("outbounds") ?: return configJson
        // A null here means the first array entry is not an object.
        val proxy = findProxyOutbound(outs) ?: return configJson
        // ip != null: swap the proxy's server address for the given one.
        if (port != null || sni != null || ip != null) overridePeer(proxy, port, sni, ip)
        val dialerSettings = dialerSettings(preset)
        if (dialerSettings != null) addDialer(outs, proxy, dialerSettings)
        return root.toString()
    }

    /** Shared freedom-dialerProxy settings for the supported presets, null otherwise. */
    private fun dialerSettings(preset: String): JSONObject? {
        if (preset.isBlank() || preset == "off") return null
        val dialer = JSONObject().put("domainStrategy", "AsIs")
        var continueCommitted = false
        // "frag-noise" always uses the fixed fragment tlshello / 40-80 / 5-10. Any other preset is
        // a fragment only if it splits into exactly three parts, e.g. "tlshello:10-20:10-20".
        // "noise" splits into one part, so it adds no fragment.
        val frag = if (preset == "frag-noise") {
            listOf("tlshello", "40-80", "5-10")
        } else {
            preset.split(":").takeIf { it.size == 3 }
        }
        if (frag != null) {
            dialer.put("fragment", JSONObject()
                .put("packets", frag[0]).put("length", frag[1]).put("interval", frag[2]))
            continueCommitted = true
        }
        if (preset == "noise" || preset == "frag-noise") {
            dialer.put("noises", JSONArray().put(JSONObject().put("type", "rand").put("packet", "50-100").put("delay", "5-10")))
            continueCommitted = true
        }
        // A preset that set neither fragment nor noises yields null, so applyStrategy adds no
        // dialer.
        return if (continueCommitted) dialer else null
    }

    /** The real candidate (the `proxy` endpoint if present, otherwise the first one with a peer address). */
    private fun findProxyOutbound(outs: JSONArray): JSONObject? {
        if (outs.length() == 0) return null
        // A "proxy"-tagged outbound counts only if it has a peer, so a peerless one falls through
        // to the generic peer search.
        for (i in 0 until outs.length())
            if (outs.optJSONObject(i)?.optString("tag") == "proxy" && hasPeer(outs.optJSONObject(i))) return outs.optJSONObject(i)
        for (i in 0 until outs.length()) {
            val o = outs.optJSONObject(i)
            if (hasPeer(o)) return o
        }
        // This last resort can return an outbound with no peer. overridePeer then changes no
        // address or port, but a dialer is still linked to it.
        return outs.optJSONObject(0)
    }

    private fun hasPeer(o: JSONObject?): Boolean {
        val s = o?.optJSONObject("settings") ?: return false
        return (s.optJSONArray("vnext")?.length() ?: 0) > 0
            || (s.optJSONArray("servers")?.length() ?: 0) > 0
    }

    /** Replaces the peer address/port (if provided) and the TLS serverName (if provided). */
    private fun overridePeer(proxy: JSONObject, port: Int?, sni: String?, ip: String? = null) {
        val settings = proxy.optJSONObject("settings")
        // vnext wins over servers, and only the first entry of either gets the new port or
        // address.
        val vnext = settings?.optJSONArray("vnext")?.optJSONObject(0)
        val peer = vnext ?: settings?.optJSONArray("servers")?.optJSONObject(0)
        // Port and address are applied before the early return below, so a blank sni doesn't skip
        // them.
        if (port != null) peer?.put("port", port)
        // The IP only changes the dialed address; the serverName is left as is.
        if (!ip.isNullOrBlank()) peer?.put("address", ip)
        if (sni.isNullOrBlank()) return
        val ss = proxy.optJSONObject("streamSettings") ?: return
        // Both TLS and REALITY are covered. An outbound without streamSettings keeps its
        // serverName.
        ss.optJSONObject("tlsSettings")?.put("serverName", sni)
        ss.optJSONObject("realitySettings")?.put("serverName", sni)
    }

    /** Adds the dialer (freedom + settings) and links streamSettings.sockopt.dialerProxy of the proxy. */
    private fun addDialer(outs: JSONArray, proxy: JSONObject, settings: JSONObject) {
        // User-chosen tag may already exist in a provided JSON; never assume the
        // tag is unique.
        val tags = (0 until outs.length())
            .mapNotNull { outs.optJSONObject(it)?.optString("tag")?.takeIf(String::isNotEmpty) }
            .toSet()
        // Example: with "dpibypass" and "dpibypass-2" already taken, the new tag is "dpibypass-3".
        var tag = "dpibypass"
        var suffix = 2
        while (tag in tags) tag = "dpibypass-" + suffix++
        outs.put(JSONObject().put("tag", tag).put("protocol", "freedom").put("settings", settings))
        // Missing streamSettings or sockopt objects are created, so dialerProxy is always set on
        // the chosen outbound.
        val ss = proxy.optJSONObject("streamSettings") ?: JSONObject().also { proxy.put("streamSettings", it) }
        val sockopt = ss.optJSONObject("sockopt") ?: JSONObject().also { ss.put("sockopt", it) }
        sockopt.put("dialerProxy", tag)
    }

    /**
     * Block ad and tracking domains by adding a blackhole outbound plus a routing rule. Inserted
     * FIRST so it intercepts before any later rule.
     */
    private fun applyAdBlock(cfg: JSONObject) {
        val outs = cfg.optJSONArray("outbounds") ?: return
        // With no outbounds there is nothing to append the blackhole beside, and no rule is added.
        if (outs.length() == 0) return
        val tags = (0 until outs.length())
            .mapNotNull { outs.optJSONObject(it)?.optString("tag")?.takeIf(String::isNotEmpty) }
            .toSet()
        var bh = "eldenping-adblock"
        var suffix = 2
        while (bh in tags) bh = "eldenping-adblock-" + suffix++
        outs.put(JSONObject().put("tag", bh).put("protocol", "blackhole"))
        val routing = cfg.optJSONObject("routing") ?: JSONObject().also { cfg.put("routing", it) }
        // An absent rules array is treated as empty, so the ad-block rule becomes the only rule.
        val rules = routing.optJSONArray("rules") ?: JSONArray()
        val newRules = JSONArray().put(JSONObject()
            .put("type", "field")
            .put("domain", JSONArray().put("geosite:category-ads-all"))
            .put("outboundTag", bh))
        // The existing rules are copied after the new one in their original order.
        for (i in 0 until rules.length()) newRules.put(rules.get(i))
        routing.put("rules", newRules)
    }

    /**
     * Rules may select by inboundTag. Every rule that names the socks inbound
     * also gets the http tag (and share, when LAN sharing is on), so those
     * inbounds are routed the same way.
     */
    private fun mirrorSocksRouting(cfg: JSONObject, shareLan: Boolean) {
        val rules = cfg.optJSONObject("routing")?.optJSONArray("rules") ?: return
        val twins = mutableListOf("http")
        if (shareLan) twins.add("share")
        for (i in 0 until rules.length()) {
            // Only array-valued inboundTag is handled; a rule whose inboundTag is a single string
            // is skipped.
            val tags = rules.optJSONObject(i)?.optJSONArray("inboundTag") ?: continue
            val current = (0 until tags.length()).map { tags.optString(it) }.toMutableSet()
            if ("socks" !in current) continue
            // A tag already on the rule is not added again, so running this twice adds nothing
            // new.
            for (t in twins) if (t !in current) tags.put(t)
        }
    }

    /**
     * Full JSON mode. The inbounds are replaced by the platform ones; the rest of
     * the profile is kept, with ad-block, DNS, log, stats and policy added as needed.
     */
    private fun buildFromJson(
        json: String,
        socksPort: Int,
        dns: String = "",
        adBlock: Boolean = false,
        shareLan: Boolean = false,
    ): String {
        val cfg = JSONObject(json)
        // Always override inbounds with our platform SOCKS (bound to our port)
        // so we know and bind the listen port rather than trusting the user's
        // inbound port.
        cfg.put("inbounds", platformInbounds(socksPort, shareLan))
        // routing puede filtrar por inboundTag; preservar tags del JSON pero
        // asegurar que el tag platformInbounds existe para que el routing del
        // perfil siga aplicándose.
        mirrorSocksRouting(cfg, shareLan)
        // This runs after mirrorSocksRouting. The ad-block rule has no inboundTag, so it covers
        // every inbound.
        if (adBlock) applyAdBlock(cfg)
        if (dns.isNotEmpty()) {
            // Prepend the given resolver and keep the profile's own DNS servers
            // after it.
            val existing = cfg.optJSONObject("dns")
            // The resolver is not removed from the old list, so it can appear twice. queryStrategy
            // is always overwritten with UseIP, and other keys of the profile's dns object are
            // kept.
            val servers = JSONArray().put(dns)
            existing?.optJSONArray("servers")?.let { old ->
                for (i in 0 until old.length()) servers.put(old.get(i))
            }
            cfg.put("dns", (existing ?: JSONObject())
                .put("servers", servers)
                .put("queryStrategy", "UseIP"))
        }
        // Default log level when the profile sets none.
        if (!cfg.has("log")) cfg.put("log", JSONObject().put("loglevel", "warning"))
        // Enable stats/policy for traffic stats
        if (!cfg.has("stats")) cfg.put("stats", JSONObject())
        // An existing policy is kept as is, even without the statsOutbound flags.
        if (!cfg.has("policy")) {
            cfg.put("policy", JSONObject().put("system", JSONObject()
                .put("statsOutboundUplink", true).put("statsOutboundDownlink", true)))
        }
        return cfg.toString()
    }

    /**
     * Builds the Xray JSON for [config] (vless:// link or full JSON) with the socks
     * inbound on 127.0.0.1:[socksPort]. [dns] non-empty => `dns` section with that
     * resolver and UseIP; [adBlock] => `geosite:category-ads-all` blackhole.
     */
    fun build(
        config: String,
        socksPort: Int = SOCKS_PORT,
        dns: String = "",
        adBlock: Boolean = false,
        shareLan: Boolean = false,
    ): String {
        // Both paths go through the same final strip.
        return stripRemovedTlsFields(if (isJsonConfig(config))
            buildFromJson(config, socksPort, dns, adBlock, shareLan)
        else
            buildFromLink(config, socksPort, dns, adBlock, shareLan))
    }

    /**
     * Removes `allowInsecure` from the tlsSettings of every outbound. Returns
     * [configJson] unchanged if it can't be parsed.
     */
    private fun stripRemovedTlsFields(configJson: String): String = try {
        // Only tlsSettings is touched; realitySettings and other fields are left as they are.
        val root = JSONObject(configJson)
        val outbounds = root.optJSONArray("outbounds")
        if (outbounds != null) {
            for (i in 0 until outbounds.length()) {
                val tls = outbounds.optJSONObject(i)
                    ?.optJSONObject("streamSettings")
                    ?.optJSONObject("tlsSettings")
                // Because build runs this last, the allowInsecure that buildFromLink writes never
                // reaches its output either.
                tls?.remove("allowInsecure")
            }
        }
        root.toString()
    } catch (_: Throwable) {
        configJson // unparsable: returned as is
    }

    /** vless:// → skeleton JSON with the platform inbounds, puis les options DNS/ads-block. */
    private fun buildFromLink(
        vlessLink: String,
        socksPort: Int = SOCKS_PORT,
        dns: String = "",
        adBlock: Boolean = false,
        shareLan: Boolean = false,
    ): String {
        val v = parseVless(vlessLink)
        // A blank uuid or address ends the build with this exception.
        if (v.uuid.isBlank() || v.address.isBlank()) throw IllegalArgumentException("invalid_config")

        val security = v.params["security"] ?: "none"
        val network = v.params["type"] ?: "tcp"
        val stream = JSONObject().put("network", network).put("security", security)
        // A security value other than tls or reality writes only the "security" string, with no
        // settings object.
        when (security) {
            "tls" -> {
                val tls = JSONObject()
                    .put("serverName", v.params["sni"] ?: v.params["host"] ?: v.address)
                    .put("allowInsecure", false)
                v.params["fp"]?.let { tls.put("fingerprint", it) }
                // Example: alpn "h2,http/1.1" becomes ["h2","http/1.1"].
                v.params["alpn"]?.let { tls.put("alpn", JSONArray(it.split(","))) }
                stream.put("tlsSettings", tls)
            }
            "reality" -> stream.put("realitySettings", JSONObject()
                .put("serverName", v.params["sni"] ?: v.address)
                .put("fingerprint", v.params["fp"] ?: "chrome")
                .put("publicKey", v.params["pbk"] ?: "")
                .put("shortId", v.params["sid"] ?: "")
                .put("spiderX", v.params["spx"] ?: ""))
        }
        // Transports other than ws, grpc or xhttp get no settings block, only the network name.
        when (network) {
            "ws" -> stream.put("wsSettings", JSONObject()
                .put("path", v.params["path"] ?: "/")
                .also { ws -> v.params["host"]?.let { ws.put("headers", JSONObject().put("Host", it)) } })
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", v.params["serviceName"] ?: ""))
            "xhttp" -> {
                val xhttp = JSONObject()
                v.params["host"]?.let { xhttp.put("host", it) }
                xhttp.put("path", v.params["path"] ?: "/")
                v.params["mode"]?.let { xhttp.put("mode", it) }
                // An extra value that isn't valid JSON is dropped, and the rest of the xhttp
                // settings still apply.
                v.params["extra"]?.let { extra -> try { xhttp.put("extra", JSONObject(extra)) } catch (_: Exception) { /* extra JSON invalide: non appliqué */ } }
                stream.put("xhttpSettings", xhttp)
            }
        }
        val user = JSONObject()
            .put("id", v.uuid)
            .put("encryption", v.params["encryption"] ?: "none")
            .put("flow", v.params["flow"] ?: "")
        // Only one vnext entry is built, so applyStrategy's overridePeer always finds this peer.
        val outbound = JSONObject()
            .put("address", v.address)
            .put("port", v.port)
            .put("users", JSONArray().put(user))

        // JSON squelette = mêmes inbounds platform que la voie full-JSON;
        // routing vide (Xray route tout vers le 1ᵉʳ outbound, le proxy).
        val skeleton = JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("stats", JSONObject())
            .put("policy", JSONObject().put("system", JSONObject()
                .put("statsOutboundUplink", true).put("statsOutboundDownlink", true)))
            .put("inbounds", platformInbounds(socksPort, shareLan))
            .put("outbounds", JSONArray()
                .put(JSONObject().put("tag", "proxy").put("protocol", "vless")
                    .put("settings", JSONObject().put("vnext", JSONArray().put(outbound)))
                    .put("streamSettings", stream))
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
                .put(JSONObject().put("tag", "block").put("protocol", "blackhole")))
            .put("routing", JSONObject().put("domainStrategy", "AsIs").put("rules", JSONArray()))

        // Branch ad-block (geosite) = même transform que buildFromJson.
        if (adBlock) applyAdBlock(skeleton)

        // DNS (optional): the `dns` section is added only when [dns] is non-empty.
        if (dns.isNotEmpty()) skeleton.put("dns", dnsSection(dns))

        // The dns section holds only the given resolver, unlike the JSON path, which keeps the
        // profile's servers after it.
        return skeleton.toString()
    }
}
