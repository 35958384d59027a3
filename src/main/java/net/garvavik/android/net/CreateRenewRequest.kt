/*
 * Submits a renew request built from the chosen plan, payment method, timing and card hints, and
 * parses the reply into a RenewRequest.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.data.RenewRequest

import org.json.JSONObject

/** POST /api/renew-request -- submits a renew request. */
internal suspend fun ApiClient.createRenewRequest(
    planId: Int,
    method: String,
    applyWhen: String,
    cardLast4: String,
    paidAtHint: String,
): RenewRequest = withContext(Dispatchers.IO) {
    // Every argument is sent as given, and applyWhen goes out under the key "when".
    val body = JSONObject()
        .put("plan_id", planId)
        .put("method", method)
        .put("when", applyWhen)
        .put("card_last4", cardLast4)
        .put("paid_at_hint", paidAtHint)
    val j = ApiClient.authed("/api/renew-request", "POST", body)
    // ApiClient.parseRenew turns the reply into a RenewRequest.
    ApiClient.parseRenew(j)
}
