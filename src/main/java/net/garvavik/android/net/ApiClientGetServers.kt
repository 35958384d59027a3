/*
 * Loads the server list from /api/servers on the IO dispatcher, saving each non-empty result in
 * Prefs and using the saved copy when the response has none.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.Prefs
import net.garvavik.android.data.ServerPublic

suspend fun ApiClient.getServers(fallbackToCache: Boolean = true): List<ServerPublic> = withContext(Dispatchers.IO) {
    val j = authed("/api/servers", "GET")
    val arr = j.optJSONArray("servers")
    // An empty or absent array leaves the cache untouched.
    if (arr != null && arr.length() != 0) {
        // Remember the latest non-empty list for offline use
        Prefs.serversCache = arr.toString()
        return@withContext parseServers(arr)
    }
    // With fallbackToCache false, callers get an empty list.
    if (fallbackToCache) cachedServers() else emptyList()
}
