package net.garvavik.android.core

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Exception handler for the service's coroutines: on any uncaught exception
 * it logs the failure, flags the state, tears down and stops the service.
 * Each step is guarded so one failing step doesn't skip the rest.
 */
class CrashHandler(private val service: V2RayVpnService) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Logging goes first so the failure is recorded even if teardown throws.
        runCatching { DiagLog.log("FATAL coroutine ${exception.javaClass.name}: ${exception.message}") }
        runCatching {
            // The state is flagged before teardown so observers see ERROR rather than a silent
            // stop.
            VpnController.update {
                it.copy(status = ConnStatus.ERROR, message = "crash")
            }
        }
        // Teardown precedes leaving the foreground and stopping, so no tunnel outlives the
        // service.
        runCatching { service.doTeardown() }
        runCatching { service.stopForegroundCompat() }
        runCatching { service.stopSelf() }
    }
}
