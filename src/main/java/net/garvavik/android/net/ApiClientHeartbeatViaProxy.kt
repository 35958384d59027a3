/*
 * Sends the same heartbeat as the direct call, but through the local HTTP proxy on
 * XrayConfig.HTTP_PORT using its own OkHttp client. It reads the token and base URL itself, posts
 * the counters, then maps an error reply to ApiException and a success reply to HeartbeatResult
 * with the same defaults as the direct call.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.Prefs
import net.garvavik.android.core.XrayConfig
import net.garvavik.android.data.HeartbeatResult
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

/** Heartbeat envoyé à travers le proxy HTTP local (127.0.0.1:10809). */
internal suspend fun ApiClient.heartbeatViaProxy(bytesUp: Long, bytesDown: Long): HeartbeatResult = withContext(Dispatchers.IO) {
    // With no stored access token the call fails at once with code 0, before any network work.
    val token = Prefs.accessToken ?: throw ApiException("no_token", 0)
    // Only the first base from orderedBases is used, with no fallback to the others.
    val base = ApiClient.orderedBases().first()
    val body = JSONObject()
        .put("device_id", Prefs.deviceId)
        .put("bytes_up", bytesUp)
        .put("bytes_down", bytesDown)
    // Identifiants Basic renvoyés au proxy local lorsqu'il répond par un challenge 407.
    val proxyAuth = Credentials.basic("elden", "PROXY_PASSWORD_PLACEHOLDER")
    // A new client is built on each call, with 12-second connect, read and write timeouts; a 407
    // reply is retried with Proxy-Authorization set.
    val proxied = OkHttpClient.Builder()
        .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", XrayConfig.HTTP_PORT)))
        .proxyAuthenticator { _, response -> response.request.newBuilder()
            .header("Proxy-Authorization", proxyAuth).build() }
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .build()
    proxied.newCall(Request.Builder()
            .url("$base/api/heartbeat")
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody(ApiClient.JSON))
            .build()).execute().use { response ->
        val text = response.body?.string().orEmpty()
        // A blank body or text that is not JSON gives null instead of throwing.
        val json = text.takeIf { it.isNotBlank() }?.let { try { JSONObject(it) } catch (e: Exception) { null } }
        // The error carries the server's detail when present, otherwise http_ plus the status, for
        // example http_502.
        if (!response.isSuccessful) throw ApiException(json?.optStringOrNull("detail") ?: "http_${response.code}", response.code)
        val resp = json ?: JSONObject()
        HeartbeatResult(
            valid = resp.optBoolean("valid", false),
            reason = resp.optStringOrNull("reason"),
            speedLimitKbps = if (resp.has("speed_limit_kbps") && !resp.isNull("speed_limit_kbps"))
                resp.getInt("speed_limit_kbps") else null,
            heartbeatSeconds = resp.optInt("heartbeat_seconds", 60),
        )
    }
}
