/*
 * Reports this device's up and down byte counters with an authenticated POST on the IO dispatcher
 * and turns the reply into a HeartbeatResult.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.Prefs
import net.garvavik.android.data.HeartbeatResult
import org.json.JSONObject

internal suspend fun ApiClient.heartbeat(bytesUp: Long, bytesDown: Long): HeartbeatResult = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("device_id", Prefs.deviceId)
        .put("bytes_up", bytesUp)
        .put("bytes_down", bytesDown)
    val resp = ApiClient.authed("/api/heartbeat", "POST", body)
    // speedLimitKbps stays null when the key is absent or JSON null; valid defaults to false and
    // heartbeatSeconds to 60.
    HeartbeatResult(
        valid = resp.optBoolean("valid", false),
        reason = resp.optStringOrNull("reason"),
        speedLimitKbps = if (resp.has("speed_limit_kbps") && !resp.isNull("speed_limit_kbps"))
            resp.getInt("speed_limit_kbps") else null,
        heartbeatSeconds = resp.optInt("heartbeat_seconds", 60),
    )
}
