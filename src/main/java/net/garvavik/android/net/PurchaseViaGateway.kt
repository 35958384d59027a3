/*
 * Starts a gateway purchase for a plan and returns the invoice URL, or an empty string when the
 * reply has none.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ApiClient.purchaseViaGateway(planId: Int): String = withContext(Dispatchers.IO) {
    val b = JSONObject().put("plan_id", planId).put("method", "gateway")
    authed("/api/purchase", "POST", b).optString("invoice_url", "")
}
