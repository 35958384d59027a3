// Stand-in for libv2ray.CoreCallbackHandler of the native Xray core library (libv2ray, an AAR
// built with gomobile), which can't be had here: the hooks the core calls back into the app.
package libv2ray

interface CoreCallbackHandler {
    fun startup(): Long

    fun shutdown(): Long

    fun onEmitStatus(status: Long, message: String?): Long
}
