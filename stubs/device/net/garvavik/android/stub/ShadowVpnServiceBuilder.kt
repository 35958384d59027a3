// Stand-in for the TUN device behind android.net.VpnService.Builder, which does not exist under
// Robolectric (its own Builder throws NoSuchMethodError in addAddress, since
// InetAddress.parseNumericAddress is Android-only). This shadow keeps the addresses, routes and apps
// the service gives it and hands back a real pipe descriptor from establish().
package net.garvavik.android.stub

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var realBuilder: VpnService.Builder

    /** "address/prefix" as given. */
    val addresses = mutableListOf<String>()
    /** "address/prefix" as given. */
    val routes = mutableListOf<String>()
    val allowedApps = mutableListOf<String>()
    val disallowedApps = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"
        return realBuilder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return realBuilder
    }

    // Taken and dropped: the real one parses the address the same Android-only way.
    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = realBuilder

    // The real ones look the package up and throw for one that is not installed.
    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        allowedApps += packageName
        return realBuilder
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        disallowedApps += packageName
        return realBuilder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        last = this
        // Always the read end of a fresh pipe here; the real establish() returns null when the app
        // is not prepared.
        return ParcelFileDescriptor.createPipe()[0]
    }

    companion object {
        /** The builder whose establish() ran last, so a test can see what the service asked for. */
        @JvmStatic
        var last: ShadowVpnServiceBuilder? = null

        @Resetter
        @JvmStatic
        fun reset() {
            last = null
        }
    }
}
