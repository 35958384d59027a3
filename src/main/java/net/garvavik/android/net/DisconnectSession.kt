/*
 * Tells the server to end the session for this device, which is identified by the stored device
 * id, and ignores the reply.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.Prefs

import org.json.JSONObject

/** POST /api/disconnect ({ device_id }). */
internal suspend fun ApiClient.disconnectSession() {
    withContext(Dispatchers.IO) {
        ApiClient.authed("/api/disconnect", "POST", JSONObject().put("device_id", Prefs.deviceId))
    }
}
