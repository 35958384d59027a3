/*
 * Approves a pairing user code from this signed-in device, trimming surrounding whitespace; the
 * reply is ignored.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ApiClient.pairApprove(userCode: String) {
    withContext(Dispatchers.IO) {
        ApiClient.authed("/api/pair/approve", "POST", JSONObject().put("user_code", userCode.trim()))
    }
}
