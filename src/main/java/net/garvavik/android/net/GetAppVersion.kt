/*
 * Checks for an app update and turns the reply into an AppVersion, giving every absent field a
 * default.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.Prefs
import net.garvavik.android.data.AppVersion

/** GET /api/app/version?platform=android&channel=garvavik (channel is a hardcoded product
 *  constant) -- update check. */
internal suspend fun ApiClient.getAppVersion(): AppVersion = withContext(Dispatchers.IO) {
    // Calls raw with the stored access token rather than authed, and the platform and channel are
    // fixed in the query.
    val j = ApiClient.raw(
        "/api/app/version?platform=android&channel=garvavik",
        "GET", null, Prefs.accessToken,
    )
    // Missing fields become 0, empty strings or false, so mandatory stays false unless the server
    // sends true.
    AppVersion(
        j.optInt("version_code", 0),
        j.optString("version_name", ""),
        j.optString("url", ""),
        j.optString("notes", ""),
        j.optBoolean("mandatory", false),
    )
}
