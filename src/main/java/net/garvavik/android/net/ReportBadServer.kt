/*
 * Reports a server together with this device's id; the reply is ignored, so only a thrown
 * ApiException signals failure.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.Prefs
import org.json.JSONObject

internal suspend fun ApiClient.reportBadServer(serverId: Int) {
    withContext(Dispatchers.IO) {
        authed("/api/report-bad-server", "POST",
            JSONObject().put("server_id", serverId).put("device_id", Prefs.deviceId))
    }
}
