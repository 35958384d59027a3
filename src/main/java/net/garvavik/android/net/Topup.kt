/*
 * Requests a wallet top-up of the given amount and returns the invoice URL, or an empty string
 * when the reply lacks one.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ApiClient.topup(amount: Double): String = withContext(Dispatchers.IO) {
    val r = authed("/api/wallet/topup", "POST", JSONObject().put("amount", amount))
    r.optString("invoice_url", "")
}
