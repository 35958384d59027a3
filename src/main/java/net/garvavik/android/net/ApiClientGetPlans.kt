/*
 * Loads the plan catalogue from /api/plans on the IO dispatcher and turns each array entry into a
 * PlanPublic.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.data.PlanPublic

suspend fun ApiClient.getPlans(): List<PlanPublic> = withContext(Dispatchers.IO) {
    val j = authed("/api/plans", "GET")
    // A response without a plans array yields an empty list instead of an error.
    val arr = j.optJSONArray("plans") ?: return@withContext emptyList()
    val out = mutableListOf<PlanPublic>()
    for (i in 0 until arr.length()) {
        // Each entry must carry id and name, since getInt and getString throw on a missing key and
        // abort the whole list.
        val o = arr.getJSONObject(i)
        out.add(PlanPublic(
            id = o.getInt("id"),
            name = o.getString("name"),
            durationDays = o.optInt("duration_days", 0),
            deviceLimit = o.optInt("device_limit", 0),
            trafficLimitBytes = o.optLong("traffic_limit_bytes", 0),
            price = o.optDouble("price", 0.0),
            vipAccess = o.optBoolean("vip_access", false)))
    }
    out
}
