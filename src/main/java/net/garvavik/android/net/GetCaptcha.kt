package net.garvavik.android.net

/** GET /api/auth/captcha -> Triple(token, svg, question). */
internal suspend fun getCaptcha(): Triple<String, String, String> {
    val j = ApiClient.raw("/api/auth/captcha", "GET", null, null)
    // Missing fields become empty strings rather than throwing.
    return Triple(j.optString("token", ""), j.optString("svg", ""), j.optString("question", ""))
}
