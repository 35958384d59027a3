/*
 * Buys a plan from the wallet balance; applyWhen is sent as when, and the reply message defaults
 * to purchased.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ApiClient.purchaseFromBalance(planId: Int, applyWhen: String): String = withContext(Dispatchers.IO) {
    val b = JSONObject().put("plan_id", planId).put("method", "balance").put("when", applyWhen)
    authed("/api/purchase", "POST", b).optString("message", "purchased")
}
