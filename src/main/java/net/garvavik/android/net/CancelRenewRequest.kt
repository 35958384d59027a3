/*
 * Asks the server, as the signed-in user, to cancel the renew request and returns the raw JSON
 * reply unparsed.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** POST /api/renew-request/cancel -- cancels the renew request. */
internal suspend fun ApiClient.cancelRenewRequest(): JSONObject = withContext(Dispatchers.IO) {
    // The request body is an empty JSON object.
    ApiClient.authed("/api/renew-request/cancel", "POST", JSONObject())
}
