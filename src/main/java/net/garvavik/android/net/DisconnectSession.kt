package net.garvavik.android.net

import net.garvavik.android.Prefs

import org.json.JSONObject

/** POST /api/disconnect ({ device_id }). */
internal suspend fun disconnectSession() {
    // Uses the same device id that was sent on connect.
    ApiClient.authed("/api/disconnect", "POST", JSONObject().put("device_id", Prefs.deviceId))
}
