/*
 * Fetches the signed-in account's profile from /api/me on the IO dispatcher and maps its JSON
 * fields into a MeResponse.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.data.MeResponse

suspend fun ApiClient.getMe(): MeResponse = withContext(Dispatchers.IO) {
    // The result is read as an org.json object, so getString throws if a key is missing, while the
    // opt calls fall back to the given default.
    val j = authed("/api/me", "GET")
    // Only username and status are required, and a missing one fails the whole call; absent counts
    // and limits become 0, flags false, and brand or support fields an empty string.
    MeResponse(
        username = j.getString("username"),
        referralCode = j.optString("referral_code", ""),
        plan = j.optStringOrNull("plan"),
        nextPlan = j.optStringOrNull("next_plan"),
        expiresAt = j.optStringOrNull("expires_at"),
        status = j.getString("status"),
        devices = j.optInt("devices", 0),
        deviceLimit = j.optInt("device_limit", 0),
        trafficUsedBytes = j.optLong("traffic_used_bytes", 0),
        trafficLimitBytes = j.optLong("traffic_limit_bytes", 0),
        vipTrafficUsedBytes = j.optLong("vip_traffic_used_bytes", 0),
        vipTrafficLimitBytes = j.optLong("vip_traffic_limit_bytes", 0),
        vipAccess = j.optBoolean("vip_access", false),
        resellerManaged = j.optBoolean("reseller_managed", false),
        brandA = j.optString("brand_a", ""),
        brandB = j.optString("brand_b", ""),
        brandAccent = j.optString("brand_accent", ""),
        brandLogo = j.optString("brand_logo", ""),
        supportId = j.optString("support_id", ""))
}
