/*
 * Redeems the trimmed code on the IO dispatcher and returns the server message, or an empty string
 * when there is none.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ApiClient.redeem(code: String, captchaToken: String?, captchaAnswer: String?): String = withContext(Dispatchers.IO) {
    val b = JSONObject().put("code", code.trim())
    // Captcha fields go out only with a non-blank token, and a null answer is sent as an empty
    // string.
    if (!captchaToken.isNullOrBlank()) {
        b.put("captcha_token", captchaToken)
        b.put("captcha_answer", captchaAnswer ?: "")
    }
    authed("/api/redeem", "POST", b).optString("message", "")
}
