package net.garvavik.android.net

import org.json.JSONObject

/** POST /api/renew-request/cancel -- cancels the renew request. */
internal suspend fun cancelRenewRequest(): JSONObject =
    ApiClient.authed("/api/renew-request/cancel", "POST", JSONObject())
