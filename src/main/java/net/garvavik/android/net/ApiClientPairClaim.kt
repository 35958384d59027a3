package net.garvavik.android.net

import net.garvavik.android.Prefs
import net.garvavik.android.data.UserSummary
import org.json.JSONObject

/** Interroge l'approbation. Retourne un UserSummary si le compte est lié, sinon null. */
internal suspend fun pairClaim(deviceCode: String): UserSummary? {
    val resp = ApiClient.raw("/api/pair/claim", "POST", JSONObject().put("device_code", deviceCode), null)
    // Any status other than "approved", including a missing one, means keep polling.
    if (resp.optString("status", "pending") != "approved") return null
    Prefs.accessToken = resp.getString("access_token")
    Prefs.refreshToken = resp.getString("refresh_token")
    // Pairing replaces the account, so the previous server choice is cleared.
    Prefs.lastServerId = -1
    // Missing account details default to an empty username and "active" status.
    return UserSummary(
        username = resp.optString("username", ""),
        expiresAt = resp.optStringOrNull("expires_at"),
        status = resp.optString("account_status", "active"),
    )
}
