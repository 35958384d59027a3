/*
 * Ranks interfaces only by a wlan name prefix; all others tie.
 */
package net.garvavik.android.ui

import java.net.NetworkInterface

import kotlin.comparisons.compareValues

// Orders wlan interfaces first.
internal class AppViewModelLanIpComparator : Comparator<NetworkInterface> {
    /**
     * Arguments are swapped: a=wlan0, b=eth0 gives compareValues(false, true) = -1.
     */
    override fun compare(a: NetworkInterface, b: NetworkInterface): Int =
        compareValues(b.name.startsWith("wlan"), a.name.startsWith("wlan"))
}
