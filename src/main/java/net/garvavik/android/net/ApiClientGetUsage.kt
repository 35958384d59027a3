/*
 * Fetches per-day traffic from /api/me/usage on the IO dispatcher and turns each point into a
 * UsagePoint.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.data.UsagePoint

suspend fun ApiClient.getUsage(days: Int): List<UsagePoint> = withContext(Dispatchers.IO) {
    // Days goes into the query string as given, with no range check.
    val j = authed("/api/me/usage?days=$days", "GET")
    val arr = j.optJSONArray("points") ?: return@withContext emptyList()
    val out = mutableListOf<UsagePoint>()
    for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        // Day is required, so a point without it throws; missing byte counts become 0.
        out.add(UsagePoint(o.getString("day"),
            o.optLong("bytes_up", 0), o.optLong("bytes_down", 0)))
    }
    out
}
