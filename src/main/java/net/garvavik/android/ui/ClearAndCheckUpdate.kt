/*
 * Callback that calls clearUpToDate on the view model, then checkUpdate with true, in that order.
 */
package net.garvavik.android.ui

internal class ClearAndCheckUpdate(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.clearUpToDate()
        vm.checkUpdate(true)
    }
}
