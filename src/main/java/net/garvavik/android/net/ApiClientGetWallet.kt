/*
 * Fetches the wallet with an authenticated GET on the IO dispatcher and maps the JSON reply into a
 * WalletInfo holding its list of WalletTxn entries.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.data.WalletInfo
import net.garvavik.android.data.WalletTxn
import org.json.JSONArray

internal suspend fun ApiClient.getWallet(): WalletInfo = withContext(Dispatchers.IO) {
    val resp = ApiClient.authed("/api/wallet", "GET")
    // A missing transactions array becomes an empty one, so the result then has no entries instead
    // of failing.
    val txns = resp.optJSONArray("transactions") ?: JSONArray()
    val transactions = (0 until txns.length()).map { i ->
        val t = txns.getJSONObject(i)
        WalletTxn(
            id = t.optInt("id", 0),
            amount = t.optDouble("amount", 0.0),
            balanceAfter = t.optDouble("balance_after", 0.0),
            kind = t.optString("kind", ""),
            ref = t.optStringOrNull("ref"),
            createdAt = t.optString("created_at", ""),
        )
    }
    // An absent balance falls back to 0.0 and an absent currency to an empty string.
    WalletInfo(
        balance = resp.optDouble("balance", 0.0),
        currency = resp.optString("currency", ""),
        transactions = transactions,
    )
}
