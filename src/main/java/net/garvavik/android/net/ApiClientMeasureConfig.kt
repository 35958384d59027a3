/*
 * Asks for the config text of one server for this device with an authenticated POST and returns
 * the reply's config field.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.Prefs
import org.json.JSONObject

internal suspend fun ApiClient.measureConfig(serverId: Int): String = withContext(Dispatchers.IO) {
    val body = JSONObject().put("server_id", serverId).put("device_id", Prefs.deviceId)
    ApiClient.authed("/api/server-config", "POST", body).getString("config")
}
