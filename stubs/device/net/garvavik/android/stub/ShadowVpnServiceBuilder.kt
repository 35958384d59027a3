// Stand-in for the TUN device behind android.net.VpnService.Builder, which does not exist under
// Robolectric (its own Builder throws NoSuchMethodError in addAddress, since
// InetAddress.parseNumericAddress is Android-only). This shadow keeps what the service gives it and
// hands back a real pipe descriptor from establish().
package net.garvavik.android.stub

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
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
    val dnsServers = mutableListOf<String>()
    val allowedApps = mutableListOf<String>()
    val disallowedApps = mutableListOf<String>()
    var sessionName: String? = null
    var mtuValue = 0
    /** Both ends of the pipe establish() made; the read end is what the service holds. */
    var pipe: Array<ParcelFileDescriptor>? = null

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"
        return realBuilder
    }

    @Implementation
    fun addAddress(address: InetAddress, prefixLength: Int): VpnService.Builder =
        addAddress(address.hostAddress!!, prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return realBuilder
    }

    @Implementation
    fun addRoute(address: InetAddress, prefixLength: Int): VpnService.Builder =
        addRoute(address.hostAddress!!, prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        dnsServers += address
        return realBuilder
    }

    @Implementation
    fun addDnsServer(address: InetAddress): VpnService.Builder = addDnsServer(address.hostAddress!!)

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
    fun setSession(session: String): VpnService.Builder {
        sessionName = session
        return realBuilder
    }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder {
        mtuValue = mtu
        return realBuilder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val p = ParcelFileDescriptor.createPipe()
        pipe = p
        last = this
        return p[0]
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
