package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** True when the API answers at all. Any HTTP answer counts as online; only a transport
 *  failure (status 0) or another exception does not. */
internal suspend fun ApiClient.deviceOnline(): Boolean = withContext(Dispatchers.IO) {
    try {
        // Passing no token means an expired login cannot make the device look offline.
        ApiClient.raw("/api/app/version?platform=android", "GET", null, null)
        true
    } catch (e: ApiException) {
        // An error status still proves the server was reached, so only status 0 counts as offline.
        e.status != 0          // status 0 = no network at all; anything else = network is up
    } catch (_: Exception) {
        false
    }
}
