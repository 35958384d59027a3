package net.garvavik.android.net

import org.json.JSONObject

internal suspend fun pairApprove(userCode: String) {
    // Surrounding whitespace is trimmed from the typed code before it is sent.
    ApiClient.authed("/api/pair/approve", "POST", JSONObject().put("user_code", userCode.trim()))
}
