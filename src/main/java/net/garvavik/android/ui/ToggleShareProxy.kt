/*
 * Boolean callback that passes each new value straight to toggleShareProxy on the view model.
 */
package net.garvavik.android.ui

internal class ToggleShareProxy(
    private val vm: AppViewModel,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        vm.toggleShareProxy(it)
    }
}
