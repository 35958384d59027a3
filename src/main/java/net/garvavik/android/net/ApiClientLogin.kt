/*
 * Logs in with username, password and this device's identity, stores the returned token pair in
 * Prefs, and builds a UserSummary from the reply's user object.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.Prefs
import net.garvavik.android.data.UserSummary
import org.json.JSONObject

internal suspend fun ApiClient.login(
    username: String,
    password: String,
    captchaToken: String?,
    captchaAnswer: String?,
): UserSummary = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("username", username)
        .put("password", password)
        .put("device_id", Prefs.deviceId)
        .put("device_name", ApiClient.deviceName())
    // Captcha fields are sent only when a non-blank token exists; a null answer is sent as an
    // empty string.
    if (!captchaToken.isNullOrBlank()) {
        body.put("captcha_token", captchaToken)
        body.put("captcha_answer", captchaAnswer ?: "")
    }
    val resp = ApiClient.raw("/api/auth/login", "POST", body, null)
    // getString throws if either token is missing, so nothing after it runs on such a reply.
    Prefs.accessToken = resp.getString("access_token")
    Prefs.refreshToken = resp.getString("refresh_token")
    // The last chosen server is reset to -1 after a login.
    Prefs.lastServerId = -1
    val u = resp.getJSONObject("user")
    UserSummary(
        username = u.getString("username"),
        expiresAt = u.optStringOrNull("expires_at"),
        status = u.getString("status"),
    )
}
