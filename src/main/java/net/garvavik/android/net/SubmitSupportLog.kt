/*
 * Uploads a support log whose platform, version, device id, note and body all come from the caller
 * rather than Prefs; the reply is ignored, so failure shows only as an exception.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ApiClient.submitSupportLog(
    platform: String, version: String, deviceId: String, note: String, body: String
) {
    withContext(Dispatchers.IO) {
        val b = JSONObject()
            .put("platform", platform)
            .put("app_version", version)
            .put("device_id", deviceId)
            .put("note", note)
            .put("body", body)
        authed("/api/support/log", "POST", b)
    }
}
