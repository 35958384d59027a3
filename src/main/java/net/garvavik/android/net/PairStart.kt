/*
 * Starts device pairing on the IO dispatcher without a token, sending the device id and a fixed
 * app version, and returns the user code and device code, each empty when absent.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.Prefs
import org.json.JSONObject

internal suspend fun ApiClient.pairStart(): Pair<String, String> = withContext(Dispatchers.IO) {
    val b = JSONObject().put("device_id", Prefs.deviceId)
        .put("platform", "android").put("app_version", "2.5.4")
    val r = raw("/api/pair/start", "POST", b, null)
    Pair(r.optString("user_code", ""), r.optString("device_code", ""))
}
