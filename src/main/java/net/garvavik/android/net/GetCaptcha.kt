/*
 * Fetches a captcha and returns its token, svg and question, in that order, as a Triple.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** GET /api/auth/captcha -> Triple(token, svg, question). */
internal suspend fun ApiClient.getCaptcha(): Triple<String, String, String> = withContext(Dispatchers.IO) {
    // Passes null where getAppVersion passes the access token.
    val j = ApiClient.raw("/api/auth/captcha", "GET", null, null)
    // Missing fields come back as empty strings, not errors.
    Triple(j.optString("token", ""), j.optString("svg", ""), j.optString("question", ""))
}
