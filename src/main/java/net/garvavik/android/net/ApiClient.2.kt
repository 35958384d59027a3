package net.garvavik.android.net

import android.os.Build
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.Prefs
import net.garvavik.android.data.Announcement
import net.garvavik.android.data.AppVersion
import net.garvavik.android.data.ConnectInfo
import net.garvavik.android.data.Device
import net.garvavik.android.data.HeartbeatResult
import net.garvavik.android.data.Identity
import net.garvavik.android.data.MeResponse
import net.garvavik.android.data.PlanPublic
import net.garvavik.android.data.RenewRequest
import net.garvavik.android.data.Report
import net.garvavik.android.data.ServerPublic
import net.garvavik.android.data.Storefront
import net.garvavik.android.data.Subscription
import net.garvavik.android.data.Ticket
import net.garvavik.android.data.TicketMessage
import net.garvavik.android.data.UsagePoint
import net.garvavik.android.data.UserSummary
import net.garvavik.android.data.VpnSession
import net.garvavik.android.data.WalletInfo
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {

    // Panel bases. The last one that answered is tried first, the others follow in this order.
    private val BASES = listOf(
        "https://app.vpnpanel.example",
        "https://app2.vpnpanel.example",
        "https://app3.vpnpanel.example",
    )
    @Volatile
    private var activeBase: String = ""

    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .build()

    private fun orderedBases(): List<String> {
        val seed = if (activeBase.isNotEmpty()) activeBase else Prefs.getActiveBase()
        val start = if (seed.isNotEmpty() && BASES.contains(seed)) seed else BASES.first()
        return listOf(start) + BASES.filter { it != start }
    }
    fun panelBases(): List<String> = orderedBases()

    private fun markWorking(base: String) {
        if (base != activeBase) {
            activeBase = base
            Prefs.setActiveBase(base)
        }
    }

    private fun deviceName(): String =
        (Build.MANUFACTURER + " " + Build.MODEL).trim().ifEmpty { "Android" }

    // ---------- raw ----------
    private fun raw(path: String, method: String, body: JSONObject?, token: String?): JSONObject {
        val reqBody = body?.toString()?.toRequestBody(JSON)
        val bases = orderedBases()
        for ((i, base) in bases.withIndex()) {
            val b = Request.Builder().url(base + path)
                .header("Content-Type", "application/json")
            if (token != null) b.header("Authorization", "Bearer $token")
            when (method) {
                "GET" -> b.get()
                "POST" -> b.post(reqBody ?: "".toRequestBody(JSON))
            }
            val resp = try {
                client.newCall(b.build()).execute()
            } catch (e: IOException) {
                if (i < bases.size - 1) continue
                throw ApiException("network_error", 0)
            }
            // 502..504 moves on to the next base unless this is the last one.
            if (resp.code in 502..504 && i < bases.size - 1) {
                resp.close()
                continue
            }
            markWorking(base)
            return parseResponse(resp)
        }
        throw ApiException("network_error", 0)
    }

    private fun parseResponse(resp: Response): JSONObject = resp.use {
        val text = resp.body?.string().orEmpty()
        val obj = if (text.isBlank()) null else try { JSONObject(text) } catch (e: Exception) { null }
        if (!resp.isSuccessful) {
            val detail = obj?.opt("detail")
            val msg = when (detail) {
                is String -> detail
                null -> resp.message.ifEmpty { "error" }
                else -> detail.toString()
            }
            throw ApiException(msg, resp.code)
        }
        obj ?: JSONObject()
    }

    private fun authed(path: String, method: String, body: JSONObject? = null): JSONObject {
        val at = Prefs.getAccessToken()
        try {
            return raw(path, method, body, at)
        } catch (e: ApiException) {
            if (e.status == 401 && Prefs.getRefreshToken() != null) {
                refreshSync()
                return raw(path, method, body, Prefs.getAccessToken())
            }
            throw e
        }
    }

    @Synchronized
    private fun refreshSync() {
        val rt = Prefs.getRefreshToken() ?: throw ApiException("no_refresh_token", 401)
        val data = raw("/api/auth/refresh", "POST", JSONObject().put("refresh_token", rt), null)
        Prefs.setAccessToken(data.getString("access_token"))
        if (data.has("refresh_token") && !data.isNull("refresh_token")) {
            Prefs.setRefreshToken(data.getString("refresh_token"))
        }
    }

    // ---------- auth ----------
    /** Returns (captcha_id, challenge, expected). */
    suspend fun getCaptcha(): Triple<String, String, String> =
        withContext(Dispatchers.IO) {
            val d = raw("/api/auth/captcha", "GET", null, null)
            Triple(d.getString("captcha_id"), d.getString("challenge"), d.optString("expected", ""))
        }

    /** Phase 1 of device pairing: returns (device_code, url). */
    suspend fun pairStart(): Pair<String, String> = withContext(Dispatchers.IO) {
        val d = raw("/api/auth/device/start", "POST", JSONObject().put("device_name", deviceName()), null)
        d.getString("device_code") to d.getString("url")
    }

    /** Phase 2 of device pairing: throws while the pairing is still pending. */
    suspend fun pairClaim(deviceCode: String): UserSummary =
        withContext(Dispatchers.IO) {
            val d = raw("/api/auth/device/claim", "POST",
                JSONObject().put("device_code", deviceCode), null)
            if (d.optBoolean("pending", false) && !d.has("access_token")) {
                throw ApiException("pairing_pending", 202)
            }
            Prefs.setAccessToken(d.getString("access_token"))
            if (d.has("refresh_token") && !d.isNull("refresh_token"))
                Prefs.setRefreshToken(d.getString("refresh_token"))
            if (d.has("user") && !d.isNull("user")) {
                val u = d.getJSONObject("user")
                Prefs.setUser(u.getString("public_id"), u.getString("username"), u.getBoolean("is_admin"))
            }
            UserSummary(d.getJSONObject("user").getInt("id"),
                d.getJSONObject("user").getString("username"),
                d.getJSONObject("user").getBoolean("is_admin"))
        }

    /** Phase 2 (alternative): approve a device pairing given its short user_code. */
    suspend fun pairApprove(userCode: String): Unit = withContext(Dispatchers.IO) {
        raw("/api/auth/device/approve", "POST",
            JSONObject().put("user_code", userCode.uppercase().trim()), null)
        Unit
    }

    suspend fun login(username: String, password: String, captchaToken: String? = null, captchaAnswer: String? = null): UserSummary =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("username", username).put("password", password)
            if (captchaToken != null) { body.put("captcha_id", captchaToken); body.put("captcha_answer", captchaAnswer ?: "") }
            val d = raw("/api/auth/login", "POST", body, null)
            Prefs.setAccessToken(d.getString("access_token"))
            if (d.has("refresh_token") && !d.isNull("refresh_token"))
                Prefs.setRefreshToken(d.getString("refresh_token"))
            val user = d.getJSONObject("user")
            Prefs.setUser(user.getString("public_id"), user.getString("username"), user.getBoolean("is_admin"))
            UserSummary(user.getInt("id"), user.getString("username"), user.getBoolean("is_admin"))
        }

    fun logout() = Prefs.clearTokens()
    val isLoggedIn: Boolean get() = Prefs.getAccessToken() != null

    // ---------- servers ----------
    suspend fun getServers(fallbackToCache: Boolean = true): List<ServerPublic> =
        withContext(Dispatchers.IO) {
            try {
                val arr = authed("/api/me/servers", "GET").getJSONArray("servers")
                val list = parseServers(arr)
                Prefs.setServersCache(arr.toString())
                list
            } catch (e: Exception) {
                if (fallbackToCache) cachedServers() else throw e
            }
        }

    fun cachedServers(): List<ServerPublic> {
        val s = Prefs.getServersCache() ?: return emptyList()
        return runCatching { parseServers(JSONArray(s)) }.getOrElse { emptyList() }
    }

    private fun parseServers(arr: JSONArray): List<ServerPublic> = (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        val isps = o.optJSONArray("isps")
        ServerPublic(
            id = o.getInt("id"),
            name = o.getString("name"),
            country = o.optStringOrNull("country"),
            flag = o.optStringOrNull("flag"),
            host = o.optStringOrNull("host"),
            port = if (o.has("port") && !o.isNull("port")) o.getInt("port") else null,
            online = o.optInt("online", 0),
            load = o.optInt("load", 20),
            tier = o.optString("tier", "standard"),
            isps = if (isps == null) emptyList() else (0 until isps.length()).map { isps.getString(it) },
            health = o.optString("health", "unknown"),
        )
    }

    // ---------- app config (update gate) ----------
    suspend fun getAppVersion(): AppVersion =
        withContext(Dispatchers.IO) {
            val d = raw("/api/mobile/app-version", "GET", null, null)
            AppVersion(
                minVersion = d.optInt("min_version_code", 1),
                latestVersion = d.optInt("latest_version_code", 1),
                latestName = d.optString("latest_version_name", ""),
                updateUrl = d.optString("update_url", ""),
                forceUpdate = d.optBoolean("force_update", false),
            )
        }

    // ---------- device gate (blocked devices) ----------
    /** True if this device may use the app; defaults to true when the answer lacks the flag. */
    suspend fun deviceOnline(): Boolean = withContext(Dispatchers.IO) {
        val body = JSONObject().put("device_public_id", Prefs.getDeviceId())
        raw("/api/mobile/device-online", "POST", body, null).optBoolean("online", true)
    }

    // ---------- remote announcements ----------
    suspend fun getAnnouncements(): List<Announcement> =
        withContext(Dispatchers.IO) {
            val arr = raw("/api/mobile/announcements", "GET", null, null).optJSONArray("announcements")
                ?: return@withContext emptyList()
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Announcement(o.optString("type", "plain"), o.optString("title", ""), o.optString("text", ""))
            }
        }

    // ---------- me ----------
    suspend fun getMe(): MeResponse = withContext(Dispatchers.IO) {
        val d = authed("/api/me", "GET")
        val id = d.getJSONObject("identity")
        val wallet = if (!d.isNull("wallet")) d.getJSONObject("wallet") else null
        val sub = if (!d.isNull("subscription")) {
            val s = d.getJSONObject("subscription")
            Subscription(
                status = s.getString("status"),
                mode = s.getString("mode"),
                expiresAt = s.optStringOrNull("expires_at"),
                totalGb = if (s.isNull("total_gb")) null else s.getInt("total_gb"),
                usedBytes = if (s.isNull("used_bytes")) null else s.getLong("used_bytes"),
                remainingBytes = if (s.isNull("remaining_bytes")) null else s.getLong("remaining_bytes"),
                deviceLimit = if (s.isNull("device_limit")) null else s.getInt("device_limit"),
                allowedServerIds = emptySet(),
            )
        } else null
        val reports = d.optJSONArray("reports")
        val devices = d.optJSONArray("devices")
        val sessions = d.optJSONArray("sessions")
        MeResponse(
            identity = Identity(
                publicId = id.getString("public_id"),
                username = id.getString("username"),
                role = id.getString("role"),
                email = id.optStringOrNull("email"),
                authLabel = id.getString("auth_label"),
                canChangePassword = id.optBoolean("can_change_password", true),
            ),
            wallet = wallet?.let { WalletInfo(it.getDouble("balance"), it.optString("currency", "USDT")) },
            subscription = sub,
            savedLocation = if (d.isNull("saved_location")) null else d.getString("saved_location"),
            lastIps = if (d.isNull("last_ips")) null else d.getString("last_ips"),
            reports = if (reports == null) emptyList() else (0 until reports.length()).map { i ->
                val r = reports.getJSONObject(i)
                Report(r.optInt("server_id", 0), r.optStringOrNull("server_name"),
                    r.optString("reason", ""), r.optStringOrNull("created_at"))
            },
            devices = if (devices == null) emptyList() else (0 until devices.length()).map { i ->
                val dv = devices.getJSONObject(i)
                Device(dv.optInt("id", 0), dv.optStringOrNull("name"), dv.optStringOrNull("ip"),
                    dv.optStringOrNull("created_at"))
            },
            renewRequest = if (d.isNull("renew_request")) null
                else parseRenew(d.getJSONObject("renew_request")),
            telegramConnected = d.optBoolean("telegram_connected", false),
            appleLinked = d.optBoolean("apple_linked", false),
            googleLinked = d.optBoolean("google_linked", false),
            telegramUsername = d.optStringOrNull("telegram_username"),
            sessions = if (sessions == null) emptyList() else (0 until sessions.length()).map { i ->
                val s = sessions.getJSONObject(i)
                VpnSession(s.optStringOrNull("label"),
                    if (s.isNull("bytes_up")) null else s.getLong("bytes_up"),
                    if (s.isNull("bytes_down")) null else s.getLong("bytes_down"),
                    s.optStringOrNull("started_at"))
            },
        )
    }

    suspend fun getUsage(days: Int = 14): List<UsagePoint> = withContext(Dispatchers.IO) {
        val arr = authed("/api/me/usage?days=$days", "GET").optJSONArray("points")
            ?: return@withContext emptyList()
        (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i)
            UsagePoint(p.optString("day", ""), p.optLong("bytes_up", 0L), p.optLong("bytes_down", 0L))
        }
    }

    private fun parseRenew(o: JSONObject) = RenewRequest(
        id = o.optInt("id", 0),
        plan = o.optStringOrNull("plan_name"),
        method = o.optString("method", ""),
        amount = o.optDouble("amount", 0.0),
        status = o.optString("status", ""),
        cardLast4 = o.optString("card_last4", ""),
        paidAtHint = o.optString("paid_at_hint", ""),
        invoiceUrl = o.optString("invoice_url", ""),
    )

    // ---------- renew / subscription ----------
    suspend fun getStorefront(): Storefront = withContext(Dispatchers.IO) {
        val d = authed("/api/renew/storefront", "GET")
        val gws = d.optJSONObject("gateways")
        Storefront(
            manualEnabled = d.optBoolean("manual_enabled", false),
            gatewaysAvailable = gws?.optBoolean("available", false) ?: false,
            cardNumber = d.optString("card_number", ""),
            cardHolder = d.optString("card_holder", ""),
            cardHint = d.optString("card_hint", ""),
            paymentNote = d.optString("payment_note", ""),
        )
    }

    suspend fun createRenewRequest(planId: Int, method: String, applyWhen: String, cardLast4: String, paidAtHint: String): RenewRequest =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("plan_id", planId).put("method", method)
                .put("apply_when", applyWhen).put("card_last4", cardLast4).put("paid_at_hint", paidAtHint)
            parseRenew(authed("/api/renew/request", "POST", body))
        }

    suspend fun cancelRenewRequest(): JSONObject = withContext(Dispatchers.IO) {
        authed("/api/renew/cancel", "POST", JSONObject())
    }

    // ---------- connect ----------
    suspend fun connect(serverId: Int): ConnectInfo = withContext(Dispatchers.IO) {
        val body = JSONObject().put("server_id", if (serverId < 0) JSONObject.NULL else serverId)
        val d = authed("/api/me/connect", "POST", body)
        ConnectInfo(
            link = d.getString("link"),
            serverId = if (d.isNull("server_id")) null else d.getInt("server_id"),
            xhttp = d.optBoolean("xhttp", false),
            xhttpPath = d.optStringOrNull("xhttp_path"),
            xhttpSni = d.optStringOrNull("xhttp_sni"),
        )
    }

    suspend fun measureConfig(serverId: Int): String = withContext(Dispatchers.IO) {
        val d = authed("/api/me/measure-config", "POST", JSONObject().put("server_id", serverId))
        d.getString("config")
    }

    suspend fun submitSupportLog(platform: String, version: String, deviceId: String, note: String, body: String): Unit =
        withContext(Dispatchers.IO) {
            val b = JSONObject().put("platform", platform).put("version", version)
                .put("device_id", deviceId).put("note", note).put("body", body)
            raw("/api/support/logs", "POST", b, Prefs.getAccessToken())
            Unit
        }

    // ---------- wallet / plans ----------
    suspend fun redeem(code: String, captchaToken: String? = null, captchaAnswer: String? = null): String =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("code", code)
            if (captchaToken != null) { body.put("captcha_id", captchaToken); body.put("captcha_answer", captchaAnswer ?: "") }
            authed("/api/me/redeem", "POST", body).optString("message", "")
        }

    suspend fun getPlans(): List<PlanPublic> = withContext(Dispatchers.IO) {
        val arr = authed("/api/plans", "GET").optJSONArray("plans")
            ?: return@withContext emptyList()
        (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i)
            PlanPublic(p.getInt("id"), p.optString("name", ""), p.optDouble("price", 0.0),
                p.optInt("duration_days", 0), if (p.isNull("total_gb")) null else p.getInt("total_gb"))
        }
    }

    suspend fun getWallet(): WalletInfo = withContext(Dispatchers.IO) {
        val d = authed("/api/wallet", "GET")
        WalletInfo(d.getDouble("balance"), d.optString("currency", "USDT"))
    }

    suspend fun topup(amount: Double): String = withContext(Dispatchers.IO) {
        authed("/api/wallet/topup", "POST", JSONObject().put("amount", amount)).optString("invoice_url", "")
    }

    suspend fun purchaseFromBalance(planId: Int, applyWhen: String = "now"): String = withContext(Dispatchers.IO) {
        val body = JSONObject().put("plan_id", planId).put("apply_when", applyWhen)
        authed("/api/renew/purchase-balance", "POST", body).optString("message", "purchased")
    }

    suspend fun purchaseViaGateway(planId: Int): String = withContext(Dispatchers.IO) {
        authed("/api/renew/purchase-gateway", "POST", JSONObject().put("plan_id", planId)).optString("invoice_url", "")
    }

    // ---------- support ----------
    private fun parseTicket(o: JSONObject): Ticket {
        val msgs = o.optJSONArray("messages")
        val messages = if (msgs == null) emptyList() else (0 until msgs.length()).map { i ->
            val m = msgs.getJSONObject(i)
            TicketMessage(m.optString("sender", ""), m.optString("body", ""), m.optStringOrNull("created_at"))
        }
        return Ticket(o.getInt("id"), o.optString("subject", ""), o.optString("status", ""),
            o.optStringOrNull("updated_at"), messages)
    }

    suspend fun getTickets(): List<Ticket> = withContext(Dispatchers.IO) {
        val arr = authed("/api/support/tickets", "GET").optJSONArray("tickets")
            ?: return@withContext emptyList()
        (0 until arr.length()).map { parseTicket(arr.getJSONObject(it)) }
    }

    suspend fun getTicket(id: Int): Ticket = withContext(Dispatchers.IO) {
        parseTicket(authed("/api/support/tickets/$id", "GET"))
    }

    suspend fun createTicket(subject: String, body: String): Ticket = withContext(Dispatchers.IO) {
        val b = JSONObject().put("subject", subject).put("body", body)
        parseTicket(authed("/api/support/tickets", "POST", b))
    }

    suspend fun replyTicket(id: Int, body: String): Ticket = withContext(Dispatchers.IO) {
        parseTicket(authed("/api/support/tickets/$id/reply", "POST", JSONObject().put("body", body)))
    }

    suspend fun closeTicket(id: Int): Unit = withContext(Dispatchers.IO) {
        authed("/api/support/tickets/$id/close", "POST", JSONObject())
        Unit
    }

    // ---------- session ----------
    suspend fun heartbeat(bytesUp: Long, bytesDown: Long): HeartbeatResult =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("bytes_up", bytesUp).put("bytes_down", bytesDown)
            val d = authed("/api/me/heartbeat", "POST", body)
            HeartbeatResult(d.optBoolean("ok", false), d.optString("message", ""))
        }

    suspend fun heartbeatViaProxy(bytesUp: Long, bytesDown: Long): HeartbeatResult =
        withContext(Dispatchers.IO) {
            lateinit var last: ApiException
            for (base in BASES) {
                val b = Request.Builder().url("$base/api/me/heartbeat-proxy")
                    .header("Content-Type", "application/json")
                    .post(JSONObject().put("bytes_up", bytesUp).put("bytes_down", bytesDown).toString().toRequestBody(JSON))
                try {
                    client.newCall(b.build()).execute().use { resp ->
                        val d = parseResponse(resp)
                        return@withContext HeartbeatResult(d.optBoolean("ok", false), d.optString("message", ""))
                    }
                } catch (e: ApiException) { last = e } catch (e: IOException) {
                    last = ApiException("network_error", 0)
                }
            }
            throw last
        }

    suspend fun disconnectSession(): Unit = withContext(Dispatchers.IO) {
        authed("/api/me/disconnect", "POST", JSONObject())
        Unit
    }

    suspend fun reportBadServer(serverId: Int): Unit = withContext(Dispatchers.IO) {
        authed("/api/me/report-server", "POST", JSONObject().put("server_id", serverId))
        Unit
    }

    suspend fun requestLocation(location: String): Unit = withContext(Dispatchers.IO) {
        authed("/api/me/request-location", "POST", JSONObject().put("location", location))
        Unit
    }
}
