/*
 * Fetches announcements and maps each JSON entry, in array order, to an Announcement.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.data.Announcement

/** GET /api/announcements -> list from json.announcements (empty when missing). */
internal suspend fun ApiClient.getAnnouncements(): List<Announcement> = withContext(Dispatchers.IO) {
    val j = ApiClient.authed("/api/announcements", "GET")
    // A reply without an announcements array gives an empty list, not an error.
    val arr = j.optJSONArray("announcements") ?: return@withContext emptyList()
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // getInt and getString throw when id, title or body is absent; severity defaults to
        // "info".
        Announcement(o.getInt("id"), o.getString("title"), o.getString("body"), o.optString("severity", "info"))
    }
}
