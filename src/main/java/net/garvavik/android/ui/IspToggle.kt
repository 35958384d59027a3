/*
 * Adapts one ISP into a click callback that toggles its id.
 */
package net.garvavik.android.ui

import net.garvavik.android.data.IspEntry

internal class IspToggle(
    private val vm: AppViewModel, private val isp: IspEntry
) : () -> Unit {
    override fun invoke() = vm.toggleIsp(isp.id)
}
