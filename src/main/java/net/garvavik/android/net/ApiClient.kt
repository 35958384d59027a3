/*
 * Sends JSON requests to the panel with OkHttp, trying each base in turn and moving on when a call
 * fails at the network level or gets a 502 to 504. The base that answered is kept in memory and in
 * Prefs, so the next call starts there. raw does the sending and hands the final response to
 * parseResponse, which returns the JSON body or throws ApiException with the server's detail and
 * HTTP status. authed adds the stored access token and, on a 401, refreshes the tokens once
 * through refreshSync before retrying. The parse helpers turn reply JSON into data objects,
 * filling defaults for missing keys.
 */
package net.garvavik.android.net

import android.os.Build
import java.io.IOException
import java.util.concurrent.TimeUnit
import net.garvavik.android.Prefs
import net.garvavik.android.data.RenewRequest
import net.garvavik.android.data.ServerPublic
import net.garvavik.android.data.Ticket
import net.garvavik.android.data.TicketMessage
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {

    // Panel bases. The last one that answered is tried first, the others follow in this order.
    private val DEFAULT_BASES = listOf(
        "https://app.vpnpanel.example",
        "https://app2.vpnpanel.example",
        "https://app3.vpnpanel.example",
    )
    // The system property (comma-separated) points the client at another panel, e.g. a local
    // stand-in; read on each use so a test can change it after this object exists.
    private val BASES: List<String>
        get() = System.getProperty("garvavik.panel.bases")
            ?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?.takeIf { it.isNotEmpty() } ?: DEFAULT_BASES
    /**
     * Base that last answered in this process; empty until the first successful call, and volatile
     * so a base set on one thread is seen by others.
     */
    @Volatile
    private var activeBase: String = ""

    internal val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * One shared client for every call; each attempt can wait up to 12 seconds per phase before
     * failing over to the next base.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * Starts with the remembered base when it is still in the current list, otherwise with the
     * first base; e.g. bases A, B, C with B remembered gives B, A, C.
     */
    internal fun orderedBases(): List<String> {
        val seed = if (activeBase.isNotEmpty()) activeBase else Prefs.getActiveBase()
        val start = if (seed.isNotEmpty() && BASES.contains(seed)) seed else BASES.first()
        return listOf(start) + BASES.filter { it != start }
    }
    fun panelBases(): List<String> = orderedBases()

    /**
     * Writes Prefs only when the base changes, so repeated calls to the same base do not rewrite
     * storage.
     */
    private fun markWorking(base: String) {
        if (base != activeBase) {
            activeBase = base
            Prefs.setActiveBase(base)
        }
    }

    /**
     * Falls back to Android when both build fields are blank.
     */
    internal fun deviceName(): String =
        (Build.MANUFACTURER + " " + Build.MODEL).trim().ifEmpty { "Android" }

    // ---------- raw ----------
    internal fun raw(path: String, method: String, body: JSONObject?, token: String?): JSONObject {
        // Serialised once so every base attempt sends the same body.
        val reqBody = body?.toString()?.toRequestBody(JSON)
        val bases = orderedBases()
        for ((i, base) in bases.withIndex()) {
            val b = Request.Builder().url(base + path)
                .header("Content-Type", "application/json")
            if (token != null) b.header("Authorization", "Bearer $token")
            // Only GET and POST are handled; any other method string leaves the builder at
            // OkHttp's default GET.
            when (method) {
                "GET" -> b.get()
                "POST" -> b.post(reqBody ?: "".toRequestBody(JSON))
            }
            val resp = try {
                client.newCall(b.build()).execute()
            } catch (e: IOException) {
                // Network failures move to the next base; on the last one they become
                // network_error with status 0.
                if (i < bases.size - 1) continue
                throw ApiException("network_error", 0)
            }
            // 502..504 moves on to the next base unless this is the last one.
            if (resp.code in 502..504 && i < bases.size - 1) {
                // Closed before moving on so the unused connection is released.
                resp.close()
                continue
            }
            // Any other answer, including 4xx and a 502 to 504 from the last base, counts as the
            // base working; error statuses are still thrown by parseResponse.
            markWorking(base)
            return parseResponse(resp)
        }
        throw ApiException("network_error", 0)
    }

    /**
     * use closes the response even when this block throws.
     */
    private fun parseResponse(resp: Response): JSONObject = resp.use {
        val text = resp.body?.string().orEmpty()
        // A blank or non-JSON body gives null rather than an error.
        val obj = if (text.isBlank()) null else try { JSONObject(text) } catch (e: Exception) { null }
        if (!resp.isSuccessful) {
            val detail = obj?.opt("detail")
            // The message is detail when it is a string, the HTTP reason phrase or error when
            // detail is absent, and the JSON text of anything else, e.g. a 422 whose detail is an
            // array.
            val msg = when (detail) {
                is String -> detail
                null -> resp.message.ifEmpty { "error" }
                else -> detail.toString()
            }
            throw ApiException(msg, resp.code)
        }
        // A success with no JSON body returns an empty object, so callers' opt defaults apply.
        obj ?: JSONObject()
    }

    internal fun authed(path: String, method: String, body: JSONObject? = null): JSONObject {
        val at = Prefs.accessToken
        try {
            return raw(path, method, body, at)
        } catch (e: ApiException) {
            // One refresh and one retry; a second 401 reaches the caller.
            if (e.status == 401 && Prefs.refreshToken != null) {
                refreshSync()
                // Reads Prefs again to pick up the token refreshSync just stored.
                return raw(path, method, body, Prefs.accessToken)
            }
            throw e
        }
    }

    /**
     * Synchronised on ApiClient so concurrent 401s refresh one at a time; each waiting caller
     * still runs its own refresh afterwards.
     */
    @Synchronized
    private fun refreshSync() {
        val rt = Prefs.refreshToken ?: throw ApiException("no_refresh_token", 401)
        // Sent without a token, so no Authorization header goes out.
        val data = raw("/api/auth/refresh", "POST", JSONObject().put("refresh_token", rt), null)
        // A reply without access_token throws JSONException here and leaves both stored tokens
        // unchanged.
        Prefs.accessToken = data.getString("access_token")
        // The refresh token is replaced only when the reply carries a non-null one; otherwise the
        // old one is kept.
        if (data.has("refresh_token") && !data.isNull("refresh_token")) {
            Prefs.refreshToken = data.getString("refresh_token")
        }
    }

    fun logout() = Prefs.clearTokens()
    /**
     * Only checks that a token is stored, not that the server still accepts it.
     */
    fun isLoggedIn(): Boolean = Prefs.accessToken != null

    fun cachedServers(): List<ServerPublic> {
        val s = Prefs.serversCache ?: return emptyList()
        // A missing or unparseable cache yields an empty list.
        return runCatching { parseServers(JSONArray(s)) }.getOrElse { emptyList() }
    }

    /**
     * id and name are required and throw when absent; other fields fall back to defaults such as
     * load 20, tier standard and health unknown.
     */
    internal fun parseServers(arr: JSONArray): List<ServerPublic> = (0 until arr.length()).map { i ->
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

    /**
     * Every field has a default, so a partial object never throws; only plan_name can be null.
     */
    internal fun parseRenew(o: JSONObject) = RenewRequest(
        id = o.optInt("id", 0),
        planName = o.optStringOrNull("plan_name"),
        method = o.optString("method", ""),
        amount = o.optDouble("amount", 0.0),
        status = o.optString("status", ""),
        cardLast4 = o.optString("card_last4", ""),
        paidAtHint = o.optString("paid_at_hint", ""),
        invoiceUrl = o.optString("invoice_url", ""),
    )

    /**
     * id is required and throws when absent; missing messages give an empty list.
     */
    internal fun parseTicket(o: JSONObject): Ticket {
        val msgs = o.optJSONArray("messages")
        val messages = if (msgs == null) emptyList() else (0 until msgs.length()).map { i ->
            val m = msgs.getJSONObject(i)
            TicketMessage(m.optString("sender", ""), m.optString("body", ""), m.optStringOrNull("created_at"))
        }
        return Ticket(o.getInt("id"), o.optString("subject", ""), o.optString("status", ""),
            o.optStringOrNull("updated_at"), messages)
    }
}

// Returns null when the key is missing or holds JSON null.
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (!has(key) || isNull(key)) null else getString(key)
