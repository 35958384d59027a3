/*
 * Asks the panel for a location; the reply is discarded and errors surface as ApiException.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ApiClient.requestLocation(location: String): Unit {
    withContext(Dispatchers.IO) {
        authed("/api/request-location", "POST", JSONObject().put("location", location))
    }
}
