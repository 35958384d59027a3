// A plain stand-in for the VPN panel (the sign-in, billing and server-commanding service), which
// can't be had here. It answers on 127.0.0.1 every path that net/ApiClient* calls, from state kept
// in maps (nothing persists). Purchases and renewals stay unpaid: a plan becomes active only through
// a test's own call (activatePlan, or a redeem code the test added). Each server's config points its
// proxy peer at a TCP port this stand-in listens on, so a delay probe really connects somewhere.
package net.garvavik.android.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLEncoder
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private fun now(): OffsetDateTime = OffsetDateTime.now(ZoneOffset.UTC)

class PanelStandIn {
    /** A panel error: the client takes `detail` as the ApiException message, with this status. */
    private class ApiError(val status: Int, val detail: String) : Exception(detail)

    data class Message(val sender: String, val body: String, val createdAt: String)
    class Ticket(val id: Int, val username: String, val subject: String) {
        var status = "open"
        var updatedAt = now().toString()
        val messages = CopyOnWriteArrayList<Message>()
        internal fun add(sender: String, body: String, status: String) {
            messages += Message(sender, body, now().toString())
            this.status = status
            updatedAt = now().toString()
        }
    }
    /** A pay link handed out for a gateway purchase, a top-up or a crypto renewal; never paid here. */
    data class Invoice(val id: Int)
    data class Release(
        val code: Int, val name: String, val url: String = "", val notes: String = "", val mandatory: Boolean = false,
    )

    private class Plan(
        val id: Int, val name: String, val days: Int, val price: Double, val deviceLimit: Int,
        val vip: Boolean, val economy: Boolean = false,
    )
    private class Session(val serverId: Int, var endReason: String? = null)
    private class Server(
        val id: Int,
        val name: String,
        val country: String?,
        val flag: String?,
        val tier: String,
        val isps: List<String>,
        val peer: ServerSocket,
    ) {
        val uuid = UUID.randomUUID().toString()
        val port = peer.localPort
        // The form XrayConfig.parseVless reads: plain TCP, no TLS, peer on this machine.
        fun link() = "vless://$uuid@127.0.0.1:$port?encryption=none&security=none&type=tcp#" +
            URLEncoder.encode(name, Charsets.UTF_8)
    }
    private class Pairing(val userCode: String, val deviceCode: String, var expiresAtMs: Long) {
        var approvedBy: String? = null
    }
    private class RenewReq(
        val id: Int, val plan: Plan, val method: String, val cardLast4: String, val paidAtHint: String,
        val invoiceUrl: String,
    ) {
        var status = "pending"
    }
    private class Code(val days: Int, var usesLeft: Int)
    private class Account(val username: String, val password: String) {
        var planName: String? = null
        var expiresAt: OffsetDateTime? = null
        // No plan here grants VIP access or a traffic cap.
        val deviceLimit = 2
        val vipAccess = false
        var trafficUsedBytes = 0L
        var speedLimitKbps: Int? = null
        var redeemFailures = 0
        var renew: RenewReq? = null
        // Only a paid top-up would raise it, and nothing is paid here.
        val balance = 0.0
        val sessions = mutableMapOf<String, Session>()
        val usage = mutableMapOf<LocalDate, LongArray>()
        val redeemed = mutableSetOf<String>()

        fun status(): String {
            val end = expiresAt ?: return "inactive"
            return if (end.isAfter(now())) "active" else "expired"
        }

        /** Why this account may not use a server now, as a code friendlyError knows; null if it may. */
        fun refusal(): String? = status().takeIf { it != "active" }
    }

    @Volatile private var http: HttpServer? = null
    private var nextId = 1
    private val accounts = mutableMapOf<String, Account>()
    private val accessTokens = mutableMapOf<String, String>() // token -> username
    private val refreshTokens = mutableMapOf<String, String>() // token -> username
    private val loginFailures = mutableMapOf<String, Int>() // by the username typed
    private val captchas = mutableMapOf<String, String>() // token -> answer
    private val pairings = mutableMapOf<String, Pairing>() // device code -> pairing
    private val servers = linkedMapOf<Int, Server>()
    private val codes = mutableMapOf<String, Code>()
    private val announcements = mutableListOf<JSONObject>()
    private val ticketMap = linkedMapOf<Int, Ticket>()
    private val invoiceList = mutableListOf<Invoice>()
    private val pairingTtlMillis = 300_000L
    private val supportId = "garvavik_support"
    private val plans = listOf(
        Plan(1, "1 Month", 30, 150_000.0, 2, vip = false),
        Plan(2, "3 Months", 90, 390_000.0, 2, vip = false),
        Plan(3, "1 Month VIP", 30, 270_000.0, 2, vip = true),
        Plan(4, "Economy", 30, 90_000.0, 1, vip = false, economy = true),
    ).associateBy { it.id }

    // Knobs a test may turn.
    @Volatile var captchaAfterFailures = 3
    @Volatile var heartbeatSeconds = 60
    @Volatile var release = Release(20504, "2.5.4")

    // What the client sent, for tests to read.
    private val calls = CopyOnWriteArrayList<String>() // "METHOD /path", in order
    val supportLogs = CopyOnWriteArrayList<JSONObject>()
    @Volatile var lastPairUserCode: String? = null
        private set
    @Volatile var lastLocationRequest: String? = null
        private set
    val disconnects: Int get() = count("POST /api/disconnect")
    fun count(call: String): Int = calls.count { it == call }

    val baseUrl: String get() = "http://127.0.0.1:" + checkNotNull(http) { "not started" }.address.port

    fun start(): PanelStandIn {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { handle(it) }
        s.start()
        http = s
        return this
    }

    // Not under the lock: HttpServer.stop joins the dispatcher thread, which may wait for the lock.
    fun stop() {
        http?.stop(0)
        http = null
        synchronized(this) { servers.values.forEach { it.peer.close() } }
    }

    @Synchronized fun addAccount(username: String, password: String) {
        accounts[username] = Account(username, password)
    }

    /** The only way a plan becomes active here; negative days give an expired plan. */
    @Synchronized fun activatePlan(username: String, days: Int) {
        val a = accounts.getValue(username)
        a.planName = "Stand-in plan"
        a.expiresAt = now().plusDays(days.toLong())
    }

    /** Forgets the user's access tokens, so the next call gets 401 and the client's refresh runs. */
    @Synchronized fun expireAccessToken(username: String) {
        accessTokens.entries.removeAll { it.value == username }
    }

    /** The user's open sessions end at their next heartbeat, answered valid=false with [reason]. */
    @Synchronized fun kickSession(username: String, reason: String) {
        accounts.getValue(username).sessions.values.forEach { it.endReason = reason }
    }

    fun revokeSession(username: String) = kickSession(username, "session_revoked")

    @Synchronized fun setSpeedLimit(username: String, kbps: Int?) {
        accounts.getValue(username).speedLimitKbps = kbps
    }

    @Synchronized fun sessionCount(username: String): Int = accounts.getValue(username).sessions.size

    /** Adds a server with its own proxy peer (a socket that accepts and closes); returns its id. */
    @Synchronized fun addServer(
        name: String,
        country: String? = null,
        flag: String? = null,
        tier: String = "standard",
        isps: List<String> = emptyList(),
    ): Int {
        val peer = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true, name = "panel-peer-$name") {
            while (!peer.isClosed) runCatching { peer.accept().close() }
        }
        val s = Server(nextId++, name, country, flag, tier, isps, peer)
        servers[s.id] = s
        return s.id
    }

    /** The server's peer stops listening; the panel then lists it as down and refuses it. */
    @Synchronized fun takeServerDown(serverId: Int) = servers.getValue(serverId).peer.close()

    @Synchronized fun peerPort(serverId: Int): Int = servers.getValue(serverId).port

    @Synchronized fun addRedeemCode(code: String, days: Int) {
        codes[code] = Code(days, usesLeft = 1)
    }

    @Synchronized fun addAnnouncement(title: String, body: String) {
        announcements += JSONObject().put("id", nextId++).put("title", title).put("body", body)
            .put("severity", "info")
    }

    /** What a signed-in phone does: the TV holding [userCode] gets [username]'s session. */
    private fun approvePairing(userCode: String, username: String): Boolean {
        val p = pairings.values.firstOrNull {
            it.userCode == userCode.uppercase() && it.expiresAtMs > System.currentTimeMillis()
        } ?: return false
        p.approvedBy = username
        return true
    }

    @Synchronized fun expirePairing(userCode: String) {
        pairings.values.filter { it.userCode == userCode }.forEach { it.expiresAtMs = 0 }
    }

    @Synchronized fun tickets(username: String): List<Ticket> = ticketMap.values.filter { it.username == username }

    @Synchronized fun replyAsSupport(ticketId: Int, body: String) =
        ticketMap.getValue(ticketId).add("support", body, "answered")

    @Synchronized fun renewStatus(username: String): String? = accounts.getValue(username).renew?.status

    @Synchronized fun invoices(): List<Invoice> = invoiceList.toList()

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            calls += "${ex.requestMethod} $path"
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val (status, out) = try {
                200 to synchronized(this) { route(ex, path, JSONObject(text.ifBlank { "{}" })) }
            } catch (e: ApiError) {
                e.status to JSONObject().put("detail", e.detail)
            } catch (e: JSONException) {
                422 to JSONObject().put("detail", "invalid")
            }
            val bytes = out.toString().toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, path: String, b: JSONObject): JSONObject {
        val call = "${ex.requestMethod} $path"
        when (call) {
            "GET /api/auth/captcha" -> return captcha()
            "POST /api/auth/login" -> return login(b)
            "POST /api/auth/refresh" -> return refresh(b)
            "POST /api/pair/start" -> return pairStart()
            "POST /api/pair/claim" -> return pairClaim(b)
            // With or without a token: the update check and the "is the panel there" probe.
            "GET /api/app/version" -> return release.let {
                JSONObject().put("version_code", it.code).put("version_name", it.name).put("url", it.url)
                    .put("notes", it.notes).put("mandatory", it.mandatory)
            }
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val a = token?.let { accessTokens[it] }?.let { accounts[it] } ?: throw ApiError(401, "unauthorized")
        return when (call) {
            "GET /api/me" -> me(a)
            "GET /api/me/usage" -> usage(a, ex.requestURI.query)
            "GET /api/servers" -> JSONObject().put("servers", JSONArray(servers.values.map { serverJson(it) }))
            "POST /api/connect" -> connect(a, b)
            "POST /api/server-config" -> JSONObject().put("config", server(b).link())
            "POST /api/heartbeat" -> heartbeat(a, b)
            "POST /api/disconnect" -> ok().also { a.sessions.remove(b.optString("device_id")) }
            "POST /api/report-bad-server" -> ok()
            "POST /api/request-location" -> ok().also { lastLocationRequest = b.optString("location") }
            "POST /api/support/log" -> ok().also { supportLogs += b }
            "POST /api/pair/approve" ->
                if (approvePairing(b.optString("user_code"), a.username)) ok() else throw ApiError(404, "invalid_code")
            "GET /api/announcements" -> JSONObject().put("announcements", JSONArray(announcements))
            "GET /api/plans" -> JSONObject().put("plans", JSONArray(plans.values.map { planJson(it, "id") }))
            "GET /api/storefront" -> storefront(a)
            "POST /api/purchase" -> purchase(b)
            // No payment lands here, so there is no ledger entry to list.
            "GET /api/wallet" -> JSONObject().put("balance", a.balance).put("currency", "تومان")
                .put("transactions", JSONArray())
            "POST /api/wallet/topup" -> topup(b)
            "POST /api/renew-request" -> renew(a, b)
            "POST /api/renew-request/cancel" -> {
                val r = a.renew?.takeIf { it.status == "pending" } ?: throw ApiError(404, "not_found")
                r.status = "cancelled"
                renewJson(r)
            }
            "POST /api/redeem" -> redeem(a, b)
            else -> if (path.startsWith("/api/tickets")) ticketCall(ex.requestMethod, path, a, b)
                else throw ApiError(404, "Not Found")
        }
    }

    private fun ok() = JSONObject().put("ok", true)

    private fun issueTokens(a: Account): JSONObject {
        val at = UUID.randomUUID().toString()
        val rt = UUID.randomUUID().toString()
        accessTokens[at] = a.username
        refreshTokens[rt] = a.username
        return JSONObject().put("access_token", at).put("refresh_token", rt).put("token_type", "bearer")
    }

    private fun captcha(): JSONObject {
        val x = Random.nextInt(1, 10)
        val y = Random.nextInt(1, 10)
        val token = UUID.randomUUID().toString()
        captchas[token] = (x + y).toString()
        return JSONObject().put("token", token).put("question", "$x + $y = ?").put("svg",
            "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"120\" height=\"40\">" +
                "<text x=\"12\" y=\"28\" font-size=\"22\">$x + $y</text></svg>")
    }

    // A captcha token is good for one try, right or wrong.
    private fun captchaPassed(b: JSONObject): Boolean {
        val answer = captchas.remove(b.optString("captcha_token")) ?: return false
        return answer == b.optString("captcha_answer").trim()
    }

    private fun login(b: JSONObject): JSONObject {
        val username = b.optString("username")
        val fails = loginFailures[username] ?: 0
        if (fails >= captchaAfterFailures && !captchaPassed(b)) throw ApiError(400, "captcha_required")
        val a = accounts[username]
        if (a == null || a.password != b.optString("password")) {
            loginFailures[username] = fails + 1
            throw ApiError(401, "Invalid credentials")
        }
        loginFailures.remove(username)
        return issueTokens(a).put("user", JSONObject().put("username", a.username)
            .put("expires_at", a.expiresAt?.toString() ?: JSONObject.NULL).put("status", a.status()))
    }

    // The refresh token turns over with every use.
    private fun refresh(b: JSONObject): JSONObject {
        val username = refreshTokens.remove(b.optString("refresh_token")) ?: throw ApiError(401, "unauthorized")
        return issueTokens(accounts.getValue(username))
    }

    private fun pairStart(): JSONObject {
        val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        val p = Pairing(code, UUID.randomUUID().toString(), System.currentTimeMillis() + pairingTtlMillis)
        pairings[p.deviceCode] = p
        lastPairUserCode = code
        return JSONObject().put("user_code", p.userCode).put("device_code", p.deviceCode)
            .put("expires_in", pairingTtlMillis / 1000)
    }

    // Pending until a phone approves; 404 once expired or already claimed (the TV reads it as expired).
    private fun pairClaim(b: JSONObject): JSONObject {
        val p = pairings[b.optString("device_code")]?.takeIf { it.expiresAtMs > System.currentTimeMillis() }
            ?: throw ApiError(404, "code_expired")
        val a = p.approvedBy?.let { accounts[it] } ?: return JSONObject().put("status", "pending")
        pairings.remove(p.deviceCode)
        return issueTokens(a).put("status", "approved").put("username", a.username)
            .put("expires_at", a.expiresAt?.toString() ?: JSONObject.NULL).put("account_status", a.status())
    }

    private fun me(a: Account) = JSONObject()
        .put("username", a.username).put("referral_code", "GV" + a.username.uppercase())
        .put("plan", a.planName ?: JSONObject.NULL).put("next_plan", JSONObject.NULL)
        .put("expires_at", a.expiresAt?.toString() ?: JSONObject.NULL).put("status", a.status())
        .put("devices", a.sessions.size).put("device_limit", a.deviceLimit)
        .put("traffic_used_bytes", a.trafficUsedBytes).put("traffic_limit_bytes", 0L)
        .put("vip_traffic_used_bytes", 0L).put("vip_access", a.vipAccess)
        .put("support_id", supportId)

    // One point per day, oldest first, from what the heartbeats added up to.
    private fun usage(a: Account, query: String?): JSONObject {
        val days = query?.split('&')?.firstOrNull { it.startsWith("days=") }?.substringAfter('=')?.toIntOrNull() ?: 14
        val today = LocalDate.now(ZoneOffset.UTC)
        return JSONObject().put("points", JSONArray((days - 1 downTo 0).map { n ->
            val day = today.minusDays(n.toLong())
            val u = a.usage[day] ?: LongArray(2)
            JSONObject().put("day", day.toString()).put("bytes_up", u[0]).put("bytes_down", u[1])
        }))
    }

    private fun serverJson(s: Server) = JSONObject().put("id", s.id).put("name", s.name)
        .put("country", s.country ?: JSONObject.NULL).put("flag", s.flag ?: JSONObject.NULL)
        .put("host", "127.0.0.1").put("port", s.port)
        .put("online", accounts.values.sumOf { a -> a.sessions.values.count { it.serverId == s.id } })
        .put("tier", s.tier).put("isps", JSONArray(s.isps))
        .put("health", if (s.peer.isClosed) "down" else "ok")

    private fun server(b: JSONObject) =
        servers[b.optInt("server_id", -1)]?.takeIf { !it.peer.isClosed } ?: throw ApiError(400, "server_unavailable")

    private fun connect(a: Account, b: JSONObject): JSONObject {
        val srv = server(b)
        val device = b.optString("device_id")
        val refusal = a.refusal() ?: when {
            srv.tier == "vip" && !a.vipAccess -> "vip_required"
            device !in a.sessions && a.sessions.size >= a.deviceLimit -> "device_limit_reached"
            else -> null
        }
        if (refusal != null) throw ApiError(403, refusal)
        a.sessions[device] = Session(srv.id)
        return JSONObject().put("config", srv.link()).put("speed_limit_kbps", a.speedLimitKbps ?: 0)
            .put("heartbeat_seconds", heartbeatSeconds).put("bypass", JSONObject.NULL).put("kind", "normal")
    }

    // Each heartbeat carries the usage since the last one: it adds to the day's point and the totals.
    private fun heartbeat(a: Account, b: JSONObject): JSONObject {
        val device = b.optString("device_id")
        val up = b.optLong("bytes_up")
        val down = b.optLong("bytes_down")
        val today = a.usage.getOrPut(LocalDate.now(ZoneOffset.UTC)) { LongArray(2) }
        today[0] += up
        today[1] += down
        a.trafficUsedBytes += up + down
        val s = a.sessions[device]
        val reason = when {
            s == null -> "session_expired"
            s.endReason != null -> s.endReason
            else -> a.refusal()
        }
        if (reason != null) a.sessions.remove(device)
        return JSONObject().put("valid", reason == null).put("reason", reason ?: JSONObject.NULL)
            .put("speed_limit_kbps", a.speedLimitKbps ?: JSONObject.NULL).put("heartbeat_seconds", heartbeatSeconds)
    }

    private fun planJson(p: Plan, idKey: String) = JSONObject().put(idKey, p.id).put("name", p.name)
        .put("duration_days", p.days).put("device_limit", p.deviceLimit).put("traffic_limit_bytes", 0L)
        .put("price", p.price).put("vip_access", p.vip).put("is_economy", p.economy)

    private fun storefront(a: Account): JSONObject {
        val sf = JSONObject().put("plans", JSONArray(plans.values.map { planJson(it, "plan_id") }))
            .put("reseller_managed", false).put("currency", "تومان").put("card_number", "6037000000000000")
            .put("card_holder", "Stand-in").put("crypto_available", true).put("support_id", supportId)
            .put("storefront_enabled", true).put("renew_telegram", "")
        a.renew?.takeIf { it.status == "pending" }?.let { sf.put("pending", renewJson(it)) }
        return sf
    }

    private fun invoice(): String {
        val inv = Invoice(nextId++)
        invoiceList += inv
        return "$baseUrl/pay/${inv.id}"
    }

    private fun purchase(b: JSONObject): JSONObject {
        val plan = plans[b.optInt("plan_id")] ?: throw ApiError(404, "plan_not_found")
        if (b.optString("method") == "gateway") {
            return JSONObject().put("invoice_url", invoice())
        }
        // The balance stays 0 (nothing is paid here) and every plan has a price, so it always falls short.
        throw ApiError(402, "insufficient_funds")
    }

    private fun topup(b: JSONObject): JSONObject {
        val amount = b.optDouble("amount", 0.0)
        if (amount <= 0.0 || amount > 100_000_000.0) throw ApiError(400, "amount_out_of_range")
        return JSONObject().put("invoice_url", invoice())
    }

    // One open request per account; a new one takes the place of the last.
    private fun renew(a: Account, b: JSONObject): JSONObject {
        val plan = plans[b.optInt("plan_id")] ?: throw ApiError(404, "plan_not_found")
        val method = b.optString("method")
        val r = RenewReq(nextId++, plan, method, b.optString("card_last4"), b.optString("paid_at_hint"),
            if (method == "crypto") invoice() else "")
        a.renew = r
        return renewJson(r)
    }

    private fun renewJson(r: RenewReq) = JSONObject().put("id", r.id).put("plan_name", r.plan.name)
        .put("method", r.method).put("amount", r.plan.price).put("status", r.status)
        .put("card_last4", r.cardLast4).put("paid_at_hint", r.paidAtHint).put("invoice_url", r.invoiceUrl)

    // Wrong codes count as failures; past captchaAfterFailures a solved captcha is needed.
    private fun redeem(a: Account, b: JSONObject): JSONObject {
        if (a.redeemFailures >= captchaAfterFailures && !captchaPassed(b)) throw ApiError(400, "captcha_required")
        val key = b.optString("code")
        val code = codes[key] ?: run {
            a.redeemFailures++
            throw ApiError(404, "invalid_code")
        }
        if (key in a.redeemed) throw ApiError(409, "already_redeemed")
        if (code.usesLeft <= 0) throw ApiError(410, "code_used_up")
        code.usesLeft--
        a.redeemed += key
        a.redeemFailures = 0
        val from = a.expiresAt?.takeIf { it.isAfter(now()) } ?: now()
        a.expiresAt = from.plusDays(code.days.toLong())
        if (a.planName == null) a.planName = "Gift code"
        return JSONObject().put("message", a.expiresAt.toString())
    }

    private fun ticketCall(method: String, path: String, a: Account, b: JSONObject): JSONObject {
        if (path == "/api/tickets") {
            if (method == "GET") {
                return JSONObject().put("tickets", JSONArray(tickets(a.username).map { ticketJson(it) }))
            }
            val t = Ticket(nextId++, a.username, b.optString("subject"))
            ticketMap[t.id] = t
            t.add("user", b.optString("body"), "open")
            return ticketJson(t)
        }
        val g = Regex("/api/tickets/(\\d+)(/reply|/close)?").matchEntire(path)?.groupValues
            ?: throw ApiError(404, "Not Found")
        val t = g[1].toIntOrNull()?.let { ticketMap[it] }?.takeIf { it.username == a.username }
            ?: throw ApiError(404, "not_found")
        when (g[2]) {
            "/reply" -> t.add("user", b.optString("body"), "open")
            "/close" -> {
                t.status = "closed"
                t.updatedAt = now().toString()
            }
        }
        return ticketJson(t)
    }

    private fun ticketJson(t: Ticket) = JSONObject().put("id", t.id).put("subject", t.subject)
        .put("status", t.status).put("updated_at", t.updatedAt).put("messages", JSONArray(t.messages.map {
            JSONObject().put("sender", it.sender).put("body", it.body).put("created_at", it.createdAt)
        }))
}
