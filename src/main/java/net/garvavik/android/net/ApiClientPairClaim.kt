/*
 * Polls the pairing claim endpoint with a device code through ApiClient.raw; once approved it
 * stores the token pair in Prefs and builds a UserSummary.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.Prefs
import net.garvavik.android.data.UserSummary
import org.json.JSONObject

/** Interroge l'approbation. Retourne un UserSummary si le compte est lié, sinon null. */
internal suspend fun ApiClient.pairClaim(deviceCode: String): UserSummary? = withContext(Dispatchers.IO) {
    val resp = ApiClient.raw("/api/pair/claim", "POST", JSONObject().put("device_code", deviceCode), null)
    // A missing status counts as pending, so any reply other than approved returns null and leaves
    // stored tokens untouched.
    if (resp.optString("status", "pending") != "approved") return@withContext null
    Prefs.accessToken = resp.getString("access_token")
    Prefs.refreshToken = resp.getString("refresh_token")
    Prefs.lastServerId = -1
    // A missing account_status falls back to active and a missing username to an empty string.
    UserSummary(
        username = resp.optString("username", ""),
        expiresAt = resp.optStringOrNull("expires_at"),
        status = resp.optString("account_status", "active"),
    )
}
