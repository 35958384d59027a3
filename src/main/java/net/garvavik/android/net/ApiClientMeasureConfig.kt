package net.garvavik.android.net

import net.garvavik.android.Prefs
import org.json.JSONObject

internal suspend fun measureConfig(serverId: Int): String {
    val body = JSONObject().put("server_id", serverId).put("device_id", Prefs.deviceId)
    // The response must hold a "config" string, or getString throws.
    return ApiClient.authed("/api/server-config", "POST", body).getString("config")
}
