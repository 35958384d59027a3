package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.Prefs
import net.garvavik.android.data.ConnectInfo

import org.json.JSONObject

/** POST /api/connect ({ server_id, device_id, platform, app_version }) ->
 *  { config, speed_limit_kbps, heartbeat_seconds, bypass?: string|null, kind?: string }.
 *  A blank bypass is treated as null; a blank kind falls back to "normal". */
internal suspend fun ApiClient.connect(serverId: Int): ConnectInfo = withContext(Dispatchers.IO) {
    // The device id ties this session to the device, and the same id is sent again on disconnect.
    val body = JSONObject()
        .put("server_id", serverId)
        .put("device_id", Prefs.deviceId)
        .put("platform", "android")
        .put("app_version", "2.5.4")
    val j = ApiClient.authed("/api/connect", "POST", body)
    // Saved only after the call returns, so a failed connect leaves the previous last server in
    // place.
    Prefs.lastServerId = serverId
    ConnectInfo(
        config = j.getString("config"),
        speedLimitKbps = j.optInt("speed_limit_kbps", 0),
        heartbeatSeconds = j.optInt("heartbeat_seconds", 60),
        bypass = if (j.isNull("bypass")) null else j.optString("bypass", "").ifBlank { null },
        kind = j.optString("kind", "normal").ifBlank { "normal" },
    )
}
