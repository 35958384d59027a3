/*
 * Implements CoreCallbackHandler with methods that do nothing and each return 0, ignoring any
 * status and message passed in.
 */
package net.garvavik.android.core

import libv2ray.CoreCallbackHandler

class NoopCoreCallbackHandler : CoreCallbackHandler {
    override fun startup(): Long = 0

    override fun shutdown(): Long = 0

    override fun onEmitStatus(
        status: Long,
        message: String?,
    ): Long = 0
}
