@file:JvmName("ThrottleKt")

package net.garvavik.android.core

import java.net.Socket

// Closes the socket, ignoring any exception thrown by close().
internal fun Socket.closeQuietly() {
    try {
        // Failures from close() are swallowed, so cleanup paths can close both sockets in turn
        // without one throw skipping the other.
        close()
    } catch (_: Exception) {
    }
}
