/*
 * Boolean callback that writes the new value first to the Compose state ipv6, then to the view
 * model's ipv6.
 */
package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

internal class SetIpv6(
    private val vm: AppViewModel,
    private val ipv6: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        ipv6.value = it
        vm.ipv6 = it
    }
}
